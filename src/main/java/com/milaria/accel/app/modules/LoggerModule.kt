/*
 * Turns a JavaScript log call into one JSON line at the matching logcat priority, under a fixed
 * tag.
 */
package com.milaria.accel.app.modules

import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.milaria.accel.app.specs.NativeLoggerModuleSpec
import org.json.JSONObject

/** Writes one allowlisted event line to logcat, with at most an allowlisted error code. */
class LoggerModule(context: ReactApplicationContext) :
  NativeLoggerModuleSpec(context) {
  override fun getName(): String = "LoggerModule"

  override fun write(level: String, event: String, payload: String) {
    if (level !in setOf("debug", "info", "warn", "error") || event !in setOf(
        "startup_begin",
        "startup_ready",
        "startup_failed",
        "analytics_ready",
        "apm_ready",
        "analytics_unavailable",
        "apm_unavailable",
      )) return
    val entry = JSONObject().put("event", event).put("level", level)
    // The payload is parsed only to read its code field. A malformed payload or a missing field
    // yields an empty string, which the check below rejects, so nothing else from the payload
    // reaches the log.
    val code = try { JSONObject(payload).optString("code") } catch (e: Exception) { "" }
    if (code in setOf("TIMEOUT", "INITIALIZATION_FAILED", "SDK_UNAVAILABLE")) entry.put("code", code)
    // Each level maps to a logcat priority; "info" takes the else branch.
    Log.println(
      when (level) { "debug" -> Log.DEBUG; "warn" -> Log.WARN; "error" -> Log.ERROR; else -> Log.INFO },
      "XfxApp",
      entry.toString(),
    )
  }
}
