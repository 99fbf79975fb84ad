/*
 * Reports and requests runtime permissions for JavaScript as "granted", "denied" or "unavailable",
 * handling only the notification permission. A request shows the system dialog only when the
 * status is "denied". The promise waits in pending until the activity's result callback or
 * invalidate resolves it, and only one request can wait at a time.
 */
package com.milaria.accel.app.modules

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.PermissionAwareActivity
import com.milaria.accel.app.specs.NativePermissionModuleSpec

class PermissionModule(context: ReactApplicationContext) : NativePermissionModuleSpec(context) {
  /**
   * Holds the promise of the single request awaiting a result; null when no request is waiting.
   */
  private var pending: Promise? = null

  override fun getName(): String = "PermissionModule"

  private fun status(permission: String): String =
    when (permission) {
      Manifest.permission.POST_NOTIFICATIONS -> when {
        // Before API 33 notifications need no runtime grant, so they are reported granted.
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> "granted"
        ContextCompat.checkSelfPermission(reactApplicationContext, permission) ==
          PackageManager.PERMISSION_GRANTED -> "granted"
        else -> "denied"
      }
      else -> "unavailable"
    }

  override fun getStatus(permission: String, promise: Promise) { promise.resolve(status(permission)) }

  override fun request(permission: String, promise: Promise) {
    val current = status(permission)
    if (current != "denied") {
      promise.resolve(current)
      return
    }
    reactApplicationContext.runOnUiQueueThread {
      val activity = reactApplicationContext.currentActivity as? PermissionAwareActivity
      // A second request made while one is pending is answered "unavailable"; the waiting promise
      // is left in place.
      if (activity == null || pending != null) {
        promise.resolve("unavailable")
        return@runOnUiQueueThread
      }
      pending = promise
      try {
        activity.requestPermissions(arrayOf(permission), 8601) { request, _, results ->
          if (request != 8601) return@requestPermissions false
          pending?.resolve(
            if (results.firstOrNull() == PackageManager.PERMISSION_GRANTED) "granted"
            else "denied",
          )
          pending = null
          true
        }
      } catch (e: Exception) {
        pending = null
        promise.resolve("unavailable")
      }
    }
  }

  override fun invalidate() {
    pending?.resolve("unavailable")
    pending = null
    super.invalidate()
  }
}
