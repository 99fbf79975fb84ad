/*
 * Exposes device identity setup, payload decryption, Android request parameters and local rule
 * management to React Native. Most calls run on the calling bridge thread, and any exception
 * becomes a fixed rejection code. installEncryptedRule validates its arguments up front, then runs
 * the install on a single-thread executor, so installs run one at a time in submission order.
 * invalidate interrupts a running install and drops any queued ones.
 */
package com.milaria.accel.app.modules

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.milaria.accel.app.api.ClientParams
import com.milaria.accel.app.api.PayloadCrypto
import com.milaria.accel.app.specs.NativeControlPlaneModuleSpec
import com.milaria.accel.app.vpn.RulesStore
import java.util.concurrent.Executors
import org.json.JSONObject

class ControlPlaneModule(context: ReactApplicationContext): NativeControlPlaneModuleSpec(context) {
  /**
   * A single thread keeps rule installs from ever running concurrently.
   */
  private val executor = Executors.newSingleThreadExecutor()

  override fun getName() = NAME

  override fun configureIdentity(did: String, oaid: String, aid: String, promise: Promise) {
    // did must be 8 to 64 characters; oaid and aid may be empty but at most 64.
    if (did.length !in 8..64 || oaid.length > 64 || aid.length > 64) {
      promise.reject("INVALID_IDENTITY", "Invalid device identity")
      return
    }
    try {
      ClientParams.configureIdentity(reactApplicationContext, did, oaid, aid)
      promise.resolve(null)
    } catch (_: Exception) {
      promise.reject("IDENTITY_STORAGE", "Cannot configure device identity")
    }
  }

  override fun decryptPayload(payload: String, purpose: String, promise: Promise) {
    try {
      // A malformed payload JSON also rejects with this code, and the exception is attached as the
      // cause, unlike the other methods here.
      promise.resolve(PayloadCrypto("PAYLOAD_KEY_PLACEHOLDER").decryptText(JSONObject(payload), purpose))
    } catch (error: Exception) {
      promise.reject("PAYLOAD_DECRYPT_FAILED", "Cannot decrypt payload", error)
    }
  }

  override fun getAndroidParams(promise: Promise) {
    try {
      // The result is sent to JavaScript as JSON text.
      promise.resolve(JSONObject(ClientParams.androidParams(reactApplicationContext)).toString())
    } catch (_: Exception) {
      promise.reject("ANDROID_PARAMS_UNAVAILABLE", "Cannot read Android request parameters")
    }
  }

  override fun getRuleVersions(promise: Promise) {
    try {
      promise.resolve(JSONObject(RulesStore.versions(reactApplicationContext)).toString())
    } catch (_: Exception) {
      promise.reject("RULE_VERSIONS_UNAVAILABLE", "Cannot read local rules")
    }
  }

  override fun installEncryptedRule(kind: String, encryptedFilePath: String, version: String, contentSha256: String,
      cipherSha256: String, signature: String, salt: String, nonce: String, keyVersion: String,
      promise: Promise) {
    // Both digests must be 64 characters, the length of a hex SHA-256. keyVersion is only checked
    // against "v1" and is not passed to the install.
    if (kind !in setOf("china-direct", "china-ip") || version.length !in 1..64 ||
        contentSha256.length != 64 || cipherSha256.length != 64 || signature.length !in 1..256 ||
        salt.length != 32 || nonce.length != 24 || keyVersion != "v1") {
      promise.reject("INVALID_RULE", "Unsupported rules update")
      return
    }
    executor.execute {
      // A false result from the install maps to RULE_VERIFY_FAILED.
      if (RulesStore.installEncrypted(reactApplicationContext, kind, encryptedFilePath, version, contentSha256,
          cipherSha256, signature, salt, nonce)) {
        promise.resolve(null)
      } else {
        promise.reject("RULE_VERIFY_FAILED", "Rules signature or version is invalid")
      }
    }
  }

  override fun invalidate() {
    executor.shutdownNow()
    super.invalidate()
  }

  private companion object {
    const val NAME = "ControlPlaneModule"
  }
}
