/*
 * Stores and reads two credential strings for JavaScript in encrypted shared preferences. Every
 * call first checks the key against the two allowed names and rejects with INVALID_KEY otherwise.
 * Storage is then built on first use inside each method's try block, so setup failures surface as
 * SECURE_STORAGE_FAILED.
 */
package com.milaria.accel.app.modules

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.milaria.accel.app.specs.NativeSecureStorageModuleSpec

/** Android Keystore-backed encrypted preferences for the two credential keys only. */
class SecureStorageModule(context: ReactApplicationContext) :
  NativeSecureStorageModuleSpec(context) {
  /**
   * Kotlin's lazy runs this once, on the first successful access; if building the master key or
   * the file throws, the next access tries again.
   */
  private val storage by lazy {
    val key = MasterKey.Builder(reactApplicationContext)
      .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
      .build()
    // Preference key names are encrypted with AES256-SIV and values with AES256-GCM, in the
    // preferences file named xfx.credentials.
    EncryptedSharedPreferences.create(
      reactApplicationContext,
      "xfx.credentials",
      key,
      EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
      EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
  }

  override fun getName(): String = "SecureStorageModule"

  private fun validKey(key: String) = key == "session.loginToken" || key == "relay.connectToken"

  override fun set(key: String, value: String, promise: Promise) {
    if (!validKey(key)) return promise.reject("INVALID_KEY", "Unsupported credential key")
    try {
      // commit writes synchronously and returns false on failure, so the promise resolves only
      // after the value is stored.
      if (!storage.edit().putString(key, value).commit()) {
        promise.reject("STORAGE_WRITE_FAILED", "Credential write failed")
        return
      }
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("SECURE_STORAGE_FAILED", "Credential storage unavailable")
    }
  }

  override fun get(key: String, promise: Promise) {
    if (!validKey(key)) return promise.reject("INVALID_KEY", "Unsupported credential key")
    try {
      // A key that was never set, or was removed, resolves null.
      promise.resolve(storage.getString(key, null))
    } catch (e: Exception) {
      promise.reject("SECURE_STORAGE_FAILED", "Credential storage unavailable")
    }
  }

  override fun remove(key: String, promise: Promise) {
    if (!validKey(key)) return promise.reject("INVALID_KEY", "Unsupported credential key")
    try {
      if (!storage.edit().remove(key).commit()) {
        promise.reject("STORAGE_WRITE_FAILED", "Credential removal failed")
        return
      }
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("SECURE_STORAGE_FAILED", "Credential storage unavailable")
    }
  }
}
