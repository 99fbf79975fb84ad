/*
 * Lists launchable apps the user installed, for JavaScript. It queries every launcher activity,
 * filters each one, labels it and renders its icon to a small Base64 JPEG. It then resolves the
 * promise with a JSON array string of packageName, title and iconBase64 objects, sorted by title.
 */
package com.milaria.accel.app.modules

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.Base64
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.milaria.accel.app.specs.NativeInstalledAppsModuleSpec
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.Locale

class InstalledAppsModule(context: ReactApplicationContext) : NativeInstalledAppsModuleSpec(context) {
  override fun getName(): String = "InstalledAppsModule"

  override fun getInstalledApps(promise: Promise) {
    try {
      val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
      // An app with several launcher activities yields several entries here; distinctBy below
      // keeps only the first entry for each package name.
      val result = reactApplicationContext.packageManager
        .queryIntentActivities(intent, 0)
        .mapNotNull { resolved ->
          val application = resolved.activityInfo?.applicationInfo ?: return@mapNotNull null
          // The app's own package and system apps, including updated system apps, are dropped
          // before the costlier label and icon work.
          if (
            application.packageName == reactApplicationContext.packageName ||
            application.flags and ApplicationInfo.FLAG_SYSTEM != 0 ||
            application.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0
          ) {
            return@mapNotNull null
          }
          // A failure while labelling or drawing one app drops only that app; the rest of the list
          // is still returned.
          try {
            val title = reactApplicationContext.packageManager
              .getApplicationLabel(application)
              .toString()
            val iconBase64 = encodeIcon(resolved.loadIcon(reactApplicationContext.packageManager))
            if (title.isBlank() || iconBase64.isBlank()) {
              null
            } else {
              JSONObject()
                .put("packageName", application.packageName)
                .put("title", title)
                .put("iconBase64", iconBase64)
            }
          } catch (e: Throwable) {
            null
          }
        }
        .distinctBy { it.optString("packageName") }
        .sortedBy { it.optString("title").lowercase(Locale.ROOT) }
      promise.resolve(JSONArray(result).toString())
    } catch (error: Exception) {
      promise.reject("INSTALLED_APPS_QUERY_FAILED", error)
    }
  }

  /**
   * Draws the icon stretched to a 64 by 64 bitmap and compresses it as JPEG at quality 78. It then
   * frees the bitmap and returns the bytes as single-line Base64.
   */
  private fun encodeIcon(drawable: Drawable): String {
    val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    drawable.setBounds(0, 0, canvas.width, canvas.height)
    drawable.draw(canvas)
    val bytes = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 78, bytes)
    bitmap.recycle()
    return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
  }
}
