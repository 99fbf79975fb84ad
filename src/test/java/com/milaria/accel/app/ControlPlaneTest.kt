/*
 * Drives ControlPlaneModule through its promises. The tests cover identity configuration gating
 * ClientParams, purpose-bound payload decryption, and installing encrypted rule files into
 * RulesStore. Rule builds a rule file exactly as RulesStore's header describes, and each failure
 * case spoils one field so that only one check fails. Verdicts come back as promise codes: null on
 * success, otherwise a string such as INVALID_RULE or RULE_VERIFY_FAILED. The installed files and
 * versions are then read straight from RulesStore.
 */
package com.milaria.accel.app

import com.milaria.accel.app.api.ClientParams
import com.milaria.accel.app.api.PayloadCrypto
import com.milaria.accel.app.modules.ControlPlaneModule
import com.milaria.accel.app.modules.XfxAppPackage
import com.milaria.accel.app.vpn.RulesStore
import java.io.File
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ControlPlaneTest {
  private val app = RuntimeEnvironment.getApplication()
  private val module = XfxAppPackage().getModule("ControlPlaneModule", TestReactContext(app)) as ControlPlaneModule


  @Test
  fun identityGatesParamsAndAndroidParamsListOnlyDeviceRows() {
    // Before any identity is configured, ClientParams.params throws AGREEMENT_REQUIRED. A did as
    // short as "short" is rejected with INVALID_IDENTITY and configures nothing.
    assertEquals("AGREEMENT_REQUIRED", assertThrows(IllegalStateException::class.java) { ClientParams.params(app) }.message)
    assertEquals("INVALID_IDENTITY", call { module.configureIdentity("short", "", "", it) }.code)

    assertNull(call { module.configureIdentity("device-0001", "oaid-1", "aid-1", it) }.code)
    assertTrue(ClientParams.params(app).contains("did" to "device-0001"))
    // The Android params hold exactly these eleven keys. "api" is the SDK level Robolectric runs
    // at, the same 35 that DeviceModulesTest reads through RNDeviceInfo.
    val params = JSONObject(call { module.getAndroidParams(it) }.value as String)
    assertEquals(setOf("api", "rom", "scr", "lang", "tz", "isp", "emu", "root", "ua", "net", "ip6"), params.keys().asSequence().toSet())
    assertEquals("35", params.getString("api"))
  }

  @Test
  fun decryptPayloadNeedsItsPurposeAndAnIntactTag() {
    val envelope = PayloadCrypto("PAYLOAD_KEY_PLACEHOLDER").encryptText("hello", "config:rules")
    // The purpose is bound into decryption: the same envelope fails under "config:other", and so
    // does a copy whose tag has been reversed.
    assertEquals("hello", call { module.decryptPayload(envelope.toString(), "config:rules", it) }.value)
    assertEquals("PAYLOAD_DECRYPT_FAILED", call { module.decryptPayload(envelope.toString(), "config:other", it) }.code)
    val tampered = JSONObject(envelope.toString()).put("tag", envelope.getString("tag").reversed())
    assertEquals("PAYLOAD_DECRYPT_FAILED", call { module.decryptPayload(tampered.toString(), "config:rules", it) }.code)
  }

  /** A rules file made with the scheme in RulesStore's header. */
  private class Rule(val kind: String, val version: String, plain: String, val dir: File, claimed: String? = null) {
    /**
     * Fixed bytes make every file reproducible. The salt is 0 to 15 and hexes to "000102…0f", and
     * the nonce is 40 to 51.
     */
    val salt = ByteArray(16) { it.toByte() }
    val nonce = ByteArray(12) { (it + 40).toByte() }
    /**
     * A claimed hash replaces the real plaintext hash in both content and the signature below. The
     * signature therefore stays valid, and only the plaintext hash check can fail.
     */
    val content = claimed ?: hex(sha(plain.toByteArray()))
    /**
     * Derives the key as RulesStore.deriveKey does: prk = HMAC(salt, master key), then HMAC(prk,
     * info followed by the byte 1). That is one HKDF expand block and gives the 32 bytes AES-256
     * needs. cipher is a var so a test can alter it after construction.
     */
    var cipher: ByteArray = Cipher.getInstance("AES/GCM/NoPadding").run {
      val prk = hmac(salt, "PAYLOAD_KEY_PLACEHOLDER".toByteArray())
      init(Cipher.ENCRYPT_MODE, SecretKeySpec(hmac(prk, "xfx-rules:$kind:AES-256-GCM:v1".toByteArray() + 1), "AES"), GCMParameterSpec(128, nonce))
      updateAAD("xfx-rules:v1:$kind:$version".toByteArray())
      doFinal(plain.toByteArray())
    }
    /**
     * Computed once, from the cipher as first encrypted. A later edit to cipher leaves this hash
     * stale, which is how the tampered case fails the file hash check.
     */
    var cipherSha = hex(sha(cipher))
    var signature = hex(hmac("PAYLOAD_KEY_PLACEHOLDER".toByteArray(), "xfx-rules:v1\n$kind\n$version\n$content\n$cipherSha".toByteArray()))

    /**
     * Writes cipher to "<kind>-<version>.enc" at install time, so any edit made since construction
     * is what gets installed. It then waits for the module's promise and returns it.
     */
    fun install(module: ControlPlaneModule) = RecordingPromise().also {
      val file = File(dir, "$kind-$version.enc").apply { writeBytes(cipher) }
      module.installEncryptedRule(kind, file.path, version, content, cipherSha, signature, hex(salt), hex(nonce), "v1", it)
    }.await()

    companion object {
      fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)
      fun hmac(key: ByteArray, data: ByteArray) = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }
      fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    }
  }

  @Test
  fun encryptedRulesInstallAndShowTheirVersions() {
    // Nothing is installed yet, so the versions object is empty.
    assertEquals("{}", call { module.getRuleVersions(it) }.value)
    assertNull(Rule("china-direct", "2026.1", "domain:example.cn\n", app.cacheDir).install(module).code)
    assertNull(Rule("china-ip", "7", "1.0.1.0/24\n", app.cacheDir).install(module).code)
    assertEquals("domain:example.cn\n", RulesStore.activeFile(app, "china_direct.acl").readText())
    assertEquals("1.0.1.0/24\n", RulesStore.activeFile(app, "china_ip.acl").readText())
    // Built from the same map, so the comparison does not depend on JSONObject's key order.
    assertEquals(JSONObject(mapOf("china-direct" to "2026.1", "china-ip" to "7")).toString(), call { module.getRuleVersions(it) }.value)
  }

  @Test
  fun rulesThatFailAnyCheckLeaveTheInstalledOnesAlone() {
    // Installs 2026.10 as the baseline. Each 2026.11 case below is newer, so each fails only
    // through its own defect. 2026.9 is older because its parts compare as numbers: 9 < 10,
    // although the string "9" sorts after "10".
    assertNull(Rule("china-direct", "2026.10", "old\n", app.cacheDir).install(module).code)
    // Fields of the wrong shape get INVALID_RULE, a different code from the RULE_VERIFY_FAILED
    // returned by the four verification cases below.
    val shape = call { module.installEncryptedRule("china-direct", "/x", "1", "ab", "cd", "s", "00", "00", "v1", it) }
    assertEquals("INVALID_RULE", shape.code)

    // Changes the first cipher byte after cipherSha was taken, so the file's SHA-256 no longer
    // matches.
    val tampered = Rule("china-direct", "2026.11", "new\n", app.cacheDir).apply { cipher[0] = (cipher[0] + 1).toByte() }
    val badSignature = Rule("china-direct", "2026.11", "new\n", app.cacheDir).apply { signature = signature.reversed() }
    val wrongContent = Rule("china-direct", "2026.11", "new\n", app.cacheDir, claimed = "0".repeat(64))
    val older = Rule("china-direct", "2026.9", "new\n", app.cacheDir)
    for (failing in listOf(tampered.install(module), badSignature.install(module),
        wrongContent.install(module), older.install(module))) {
      assertEquals("RULE_VERIFY_FAILED", failing.code)
    }
    // After all four rejections, the active file and the recorded version are still those of
    // 2026.10.
    assertEquals("old\n", RulesStore.activeFile(app, "china_direct.acl").readText())
    assertEquals(mapOf("china-direct" to "2026.10"), RulesStore.versions(app))
  }
}
