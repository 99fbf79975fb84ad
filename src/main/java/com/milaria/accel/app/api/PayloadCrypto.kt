/*
 * Seals text or JSON into a JSON envelope with AES-256-GCM and opens it again, keyed by a purpose
 * string. The purpose goes into both the derived key and the AAD, so an envelope opens only under
 * the purpose that sealed it. Encryption splits the cipher output into ciphertext and tag;
 * decryption checks the fields, rejoins them and lets GCM verify the tag.
 */
package com.milaria.accel.app.api

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class PayloadCrypto(private val masterKey: String) {
    data class EncryptedPayload(
        val encrypted: Boolean,
        val version: Int,
        val purpose: String,
        val iv: String,
        val ciphertext: String,
        val tag: String,
    )

    fun encryptText(plaintext: String, purpose: String): JSONObject {
        /**
         * A fresh random 12-byte IV is drawn on every call, since GCM must never reuse an IV under
         * the same key.
         */
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(deriveKey(purpose), "AES"), GCMParameterSpec(128, iv))
        cipher.updateAAD(aad(purpose))
        val encrypted = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        /**
         * GCM appends the 16-byte tag to the output; for example, 5 UTF-8 bytes give 21 output
         * bytes, so split = 5.
         */
        val split = encrypted.size - 16
        return JSONObject()
            .put("encrypted", true)
            .put("version", VERSION)
            .put("purpose", purpose)
            .put("iv", encode(iv))
            .put("ciphertext", encode(encrypted.copyOfRange(0, split)))
            .put("tag", encode(encrypted.copyOfRange(split, encrypted.size)))
    }

    /**
     * A missing iv, ciphertext or tag makes getString throw; a missing encrypted flag defaults to
     * false and then fails the require check.
     */
    fun decryptText(envelope: JSONObject, purpose: String): String = decryptText(EncryptedPayload(
        encrypted = envelope.optBoolean("encrypted"),
        version = envelope.optInt("version"),
        purpose = envelope.optString("purpose"),
        iv = envelope.getString("iv"),
        ciphertext = envelope.getString("ciphertext"),
        tag = envelope.getString("tag"),
    ), purpose)

    fun decryptText(envelope: EncryptedPayload, purpose: String): String {
        require(envelope.encrypted && envelope.version == VERSION) { "encrypted payload required" }
        require(envelope.purpose == purpose) { "encrypted payload purpose mismatch" }
        val iv = decode(envelope.iv)
        val ciphertext = decode(envelope.ciphertext)
        val tag = decode(envelope.tag)
        // These sizes must match the 12-byte IV and the 128-bit tag used when sealing.
        require(iv.size == 12 && tag.size == 16) { "invalid encrypted payload" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(deriveKey(purpose), "AES"), GCMParameterSpec(128, iv))
        cipher.updateAAD(aad(purpose))
        // Rejoins ciphertext and tag in the order GCM produced them; doFinal throws
        // AEADBadTagException if the data, key or purpose differ from sealing.
        return String(cipher.doFinal(ciphertext + tag), Charsets.UTF_8)
    }

    fun encryptJson(value: JSONObject, purpose: String): JSONObject = encryptText(value.toString(), purpose)
    fun decryptJson(envelope: JSONObject, purpose: String): JSONObject = JSONObject(decryptText(envelope, purpose))

    /** HKDF-SHA256 (extract with SALT, single expand block) keyed per purpose. */
    private fun deriveKey(purpose: String): ByteArray {
        require(PURPOSE_PATTERN.matches(purpose)) { "invalid encryption purpose" }
        val prk = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(SALT, "HmacSHA256"))
            doFinal(masterKey.toByteArray(Charsets.UTF_8))
        }
        val info = "xfx-payload:$purpose:AES-256-GCM:v1".toByteArray(Charsets.UTF_8)
        return Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(prk, "HmacSHA256"))
            // This is the first HKDF expand block, HMAC(prk, info || 0x01), which is already 32
            // bytes, so the AES key is 256-bit.
            doFinal(info + byteArrayOf(1))
        }.copyOf(32)
    }

    private fun aad(purpose: String) = "xfx-payload:v1:$purpose".toByteArray(Charsets.UTF_8)
    private fun encode(value: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(value)
    /**
     * The URL-safe decoder accepts the unpadded strings that encode writes, and throws
     * IllegalArgumentException on invalid characters.
     */
    private fun decode(value: String) = Base64.getUrlDecoder().decode(value)

    companion object {
        private const val VERSION = 1
        private val SALT = "xfx-encryption-v1".toByteArray(Charsets.UTF_8)
        // A purpose is 1 to 128 characters and must start with a lowercase letter or digit; for
        // example, "Auth" is rejected.
        private val PURPOSE_PATTERN = Regex("[a-z0-9][a-z0-9:./_-]{0,127}")
    }
}
