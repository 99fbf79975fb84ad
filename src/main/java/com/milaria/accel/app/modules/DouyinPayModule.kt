/*
 * Launches DyPay SDK payments from React Native and reports the result as a numeric string code.
 * Every method does its work through a main-looper Handler, so pending, launched and invalidated
 * are only touched on the main thread. pay validates the server parameters and allows one payment
 * in flight and one launch per prepayid. It resolves with the SDK's resultCode, "2" when the
 * launch fails or the code is malformed, and "3" for a repeat or when the host is destroyed or
 * invalidated.
 */
package com.milaria.accel.app.modules

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.ss.android.dypay.api.DyPay
import com.ss.android.dypay.api.IDyPayResultCallback
import com.milaria.accel.app.specs.NativeDouyinPayModuleSpec
import org.json.JSONObject

class DouyinPayModule(context: ReactApplicationContext) :
  NativeDouyinPayModuleSpec(context), LifecycleEventListener {
  private val main = Handler(Looper.getMainLooper())
  private var pending: Promise? = null
  /**
   * Prepay ids launched by this module instance; it is never cleared.
   */
  private val launched = LinkedHashSet<String>()
  private var invalidated = false

  init {
    context.addLifecycleEventListener(this)
  }

  override fun getName() = NAME

  /**
   * Any SDK exception reports the app as unusable instead of rejecting.
   */
  override fun isAvailable(promise: Promise) { main.post { try {
    promise.resolve(!invalidated && DyPay.isDypayAppUsable(reactApplicationContext))
  } catch (_: Exception) { promise.resolve(false) } } }

  override fun pay(paramsJson: String, promise: Promise) { main.post {
    val activity = reactApplicationContext.currentActivity
    if (invalidated || activity == null || activity.isFinishing || activity.isDestroyed) {
      promise.reject("PAYMENT_UNAVAILABLE", "Foreground activity required")
      return@post
    }
    if (pending != null) {
      promise.reject("PAYMENT_BUSY", "Payment already in progress")
      return@post
    }
    // Every field is required and must be a non-blank string within its limit; a JSON numeric
    // timestamp such as 123 fails because it is not a String.
    val fields = mapOf("appid" to 32, "partnerid" to 32, "prepayid" to 64,
      "package" to 128, "noncestr" to 32, "timestamp" to 10, "sign" to 4096)
    val values = LinkedHashMap<String, String>(fields.size)
    try {
      // Caps the input before parsing; parsed.get then throws for any missing key, which also maps
      // to PAYMENT_INVALID.
      require(paramsJson.length <= 16384)
      val parsed = JSONObject(paramsJson)
      for ((name, maxLength) in fields) {
        val value = parsed.get(name)
        require(value is String && value.isNotBlank() && value.length <= maxLength)
        values[name] = value
      }
      require(values["package"] == "Sign=DYPay")
    } catch (_: Exception) {
      promise.reject("PAYMENT_INVALID", "Invalid server payment parameters")
      return@post
    }
    // Each prepayment id is launched at most once; repeats resolve as "3".
    if (!launched.add(values.getValue("prepayid"))) {
      promise.resolve("3")
      return@post
    }
    pending = promise
    try {
      DyPay(activity).pay(values, object : IDyPayResultCallback {
        override fun onResult(result: MutableMap<String, String>) { main.post {
          // The host lifecycle may already have resolved this promise;
          // ignore a late SDK callback.
          if (pending !== promise) return@post
          pending = null
          // A missing resultCode becomes "" and a six-digit one fails the 1–5 digit pattern; both
          // resolve "2", while "0" passes through.
          promise.resolve(result["resultCode"].orEmpty().let {
            if (Regex("[0-9]{1,5}").matches(it)) it else "2"
          })
        } }
      }, true)
    } catch (_: Exception) {
      pending = null
      promise.resolve("2")
    }
  } }

  override fun onHostResume() {}
  override fun onHostPause() {}
  /**
   * Settles the outstanding payment as "3"; the SDK callback that comes later then fails the
   * identity check and is dropped.
   */
  override fun onHostDestroy() { main.post {
    pending?.resolve("3")
    pending = null
  } }

  override fun invalidate() {
    reactApplicationContext.removeLifecycleEventListener(this)
    // The listener is removed at once, but the flag and the resolution are posted so they run on
    // the main thread after any pay work already queued.
    main.post {
      invalidated = true
      pending?.resolve("3")
      pending = null
    }
    super.invalidate()
  }

  private companion object { const val NAME = "DouyinPayModule" }
}
