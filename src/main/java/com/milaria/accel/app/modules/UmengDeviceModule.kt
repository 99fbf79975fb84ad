/*
 * Fetches the device OAID for JS and settles the promise on whichever comes first: the SDK
 * callback, a two-second main-looper timeout, or a thrown error. The last three cases resolve an
 * empty string. A shared AtomicBoolean lets exactly one of these paths resolve, whatever thread
 * the callback arrives on. This lookup does not check UmengRuntime readiness.
 */
package com.milaria.accel.app.modules

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.umeng.commonsdk.UMConfigure
import com.milaria.accel.app.specs.NativeUmengDeviceModuleSpec
import java.util.concurrent.atomic.AtomicBoolean

class UmengDeviceModule(context: ReactApplicationContext) : NativeUmengDeviceModuleSpec(context) {
  override fun getName(): String = NAME

  override fun getOaid(promise: Promise) {
    val settled = AtomicBoolean(false)
    val handler = Handler(Looper.getMainLooper())
    val timeout = Runnable {
      // Only the first compareAndSet from false to true succeeds, so any late path does nothing.
      if (settled.compareAndSet(false, true)) {
        promise.resolve("")
      }
    }
    // Timeout is 2_000 ms.
    handler.postDelayed(timeout, 2_000)
    try {
      UMConfigure.getOaid(reactApplicationContext) { oaid ->
        if (settled.compareAndSet(false, true)) {
          // Cancels the pending timeout; if the timeout has already won, this branch is skipped
          // and the OAID is dropped.
          handler.removeCallbacks(timeout)
          // A null OAID becomes an empty string.
          promise.resolve(oaid.orEmpty())
        }
      }
    } catch (_: Exception) {
      // OAID lookup failed; resolve with an empty string.
      handler.removeCallbacks(timeout)
      if (settled.compareAndSet(false, true)) {
        promise.resolve("")
      }
    } catch (_: LinkageError) {
      // OAID SDK not linkable; resolve with an empty string.
      handler.removeCallbacks(timeout)
      // LinkageError is not an Exception, so it needs its own catch to cover missing SDK classes.
      if (settled.compareAndSet(false, true)) {
        promise.resolve("")
      }
    }
  }

  private companion object {
    const val NAME = "UmengDeviceModule"
  }
}
