/*
 * Lets JS initialize the shared Umeng runtime and record custom error logs through UMCrash.
 * reportError accepts only the codes in allowed, and only once UmengRuntime is ready; otherwise it
 * resolves false. Because the readiness flag is shared, an initialize call from either this module
 * or the analytics module readies both.
 */
package com.milaria.accel.app.modules

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.umeng.umcrash.UMCrash
import com.milaria.accel.app.specs.NativeUmengApmModuleSpec

class UmengApmModule(context: ReactApplicationContext) : NativeUmengApmModuleSpec(context) {
  override fun getName(): String = NAME

  override fun initialize(promise: Promise) {
    reactApplicationContext.runOnUiQueueThread {
      // Resolves with the runtime's result; a runtime that is already ready resolves true
      // immediately.
      promise.resolve(UmengRuntime.initialize(reactApplicationContext))
    }
  }

  override fun reportError(code: String, promise: Promise) {
    // For example, "LOGIN_FAILED" before initialization resolves false, as does an unlisted code
    // at any time.
    if (!UmengRuntime.isReady || !allowed.contains(code)) {
      promise.resolve(false)
      return
    }
    try {
      // Records the code with "JS" as its second argument.
      UMCrash.generateCustomLog(code, "JS")
      promise.resolve(true)
    } catch (_: Exception) {
      // APM call failed; report it to JS as false.
      promise.resolve(false)
    }
  }

  private companion object {
    const val NAME = "UmengApmModule"
    val allowed =
      setOf(
        "STARTUP_FAILED",
        "LOGIN_FAILED",
        "MEMBER_REFRESH_FAILED",
        "VPN_START_FAILED",
        "VPN_RUNTIME_FAILED",
      )
  }
}
