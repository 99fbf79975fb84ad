/*
 * Installed split-routing rules: one active file a kind (china-direct -> china_direct.acl,
 * china-ip -> china_ip.acl) under files/rules, and the installed versions in shared preferences.
 *
 * An encrypted rules file is accepted only when all of these hold, else nothing changes:
 *  - SHA-256 of the file (hex) equals cipherSha256;
 *  - signature is the hex HMAC-SHA256, keyed with the payload master key, of
 *    "xfx-rules:v1\n<kind>\n<version>\n<contentSha256>\n<cipherSha256>";
 *  - the file is AES-256-GCM ciphertext followed by its 16-byte tag, under the nonce (hex, 12 bytes)
 *    and the key HKDF-SHA256(master key, salt = the hex-decoded 16-byte salt,
 *    info = "xfx-rules:<kind>:AES-256-GCM:v1"), with AAD "xfx-rules:v1:<kind>:<version>";
 *  - SHA-256 of the plaintext equals contentSha256;
 *  - version is newer than the installed one (dot-separated parts, numeric parts compared as numbers).
 * The plaintext then replaces the kind's active file by an atomic rename, and the version is recorded.
 */
package com.milaria.accel.app.vpn

import android.content.Context
import java.io.File
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object RulesStore {
  private const val MASTER_KEY = "PAYLOAD_KEY_PLACEHOLDER"
  private val FILES = mapOf("china-direct" to "china_direct.acl", "china-ip" to "china_ip.acl")

  private fun prefs(context: Context) = context.getSharedPreferences("xfx.rules", Context.MODE_PRIVATE)

  fun activeFile(context: Context, name: String): File = File(File(context.filesDir, "rules"), name)

  fun versions(context: Context): Map<String, String> =
    FILES.keys.mapNotNull { kind -> prefs(context).getString(kind, null)?.let { kind to it } }.toMap()

  @Synchronized
  fun installEncrypted(context: Context, kind: String, encryptedFilePath: String, version: String,
      contentSha256: String, cipherSha256: String, signature: String, salt: String, nonce: String): Boolean =
    try {
      val name = FILES.getValue(kind)
      val cipherText = File(encryptedFilePath).readBytes()
      val expected = hmac(MASTER_KEY.toByteArray(), "xfx-rules:v1\n$kind\n$version\n$contentSha256\n$cipherSha256")
      val installed = versions(context)[kind]
      check(hex(sha256(cipherText)).equals(cipherSha256, ignoreCase = true))
      check(MessageDigest.isEqual(hex(expected).toByteArray(), signature.lowercase().toByteArray()))
      val plain = Cipher.getInstance("AES/GCM/NoPadding").run {
        init(Cipher.DECRYPT_MODE, SecretKeySpec(deriveKey(unhex(salt), kind), "AES"), GCMParameterSpec(128, unhex(nonce)))
        updateAAD("xfx-rules:v1:$kind:$version".toByteArray())
        doFinal(cipherText)
      }
      check(hex(sha256(plain)).equals(contentSha256, ignoreCase = true))
      check(installed == null || newer(version, installed))
      val target = activeFile(context, name)
      target.parentFile!!.mkdirs()
      val temp = File(target.parentFile, "$name.tmp")
      temp.writeBytes(plain)
      check(temp.renameTo(target))
      check(prefs(context).edit().putString(kind, version).commit())
      true
    } catch (_: Exception) {
      false
    }

  private fun deriveKey(salt: ByteArray, kind: String): ByteArray {
    val prk = hmac(salt, MASTER_KEY)
    return hmac(prk, "xfx-rules:$kind:AES-256-GCM:v1", 1)
  }

  private fun hmac(key: ByteArray, text: String, vararg suffix: Byte): ByteArray =
    Mac.getInstance("HmacSHA256").run {
      init(SecretKeySpec(key, "HmacSHA256"))
      doFinal(text.toByteArray() + suffix)
    }

  private fun newer(version: String, installed: String): Boolean {
    val a = version.split('.')
    val b = installed.split('.')
    for (i in 0 until maxOf(a.size, b.size)) {
      val x = a.getOrElse(i) { "0" }
      val y = b.getOrElse(i) { "0" }
      val nx = x.toBigIntegerOrNull()
      val ny = y.toBigIntegerOrNull()
      val c = if (nx != null && ny != null) nx.compareTo(ny) else x.compareTo(y)
      if (c != 0) return c > 0
    }
    return false
  }

  private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
  private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
  private fun unhex(text: String) = ByteArray(text.length / 2) { text.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
}
