/*
 * Exercises the device-facing modules that XfxAppPackage builds by name: network state, secure
 * storage, log filtering, notification permission and the installed app list. It also checks that
 * LazyDeviceInfoPackage builds RNDeviceInfo only on request. Each method is called with a promise,
 * and the test checks what it resolves or rejects with. Robolectric shadows supply the
 * connectivity, package manager and log state, and installProvider adds an in-memory
 * "AndroidKeyStore" for secure storage.
 */
package com.milaria.accel.app

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Base64
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import com.learnium.RNDeviceInfo.RNDeviceModule
import com.milaria.accel.app.modules.InstalledAppsModule
import com.milaria.accel.app.modules.LazyDeviceInfoPackage
import com.milaria.accel.app.modules.LoggerModule
import com.milaria.accel.app.modules.NetworkModule
import com.milaria.accel.app.modules.PermissionModule
import com.milaria.accel.app.modules.SecureStorageModule
import com.milaria.accel.app.modules.XfxAppPackage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * An activity that keeps the PermissionListener it is handed and shows no dialog. The test then
 * delivers the permission result itself through that listener.
 */
class PermissionTestActivity : Activity(), PermissionAwareActivity {
  var listener: PermissionListener? = null
  override fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener?) { this.listener = listener }
}

@RunWith(RobolectricTestRunner::class)
class DeviceModulesTest {
  private val app = RuntimeEnvironment.getApplication()
  private val context = TestReactContext(app)
  /**
   * Looks the module up by name on every call. !! fails the test if the package returns null for
   * that name.
   */
  private fun module(name: String) = XfxAppPackage().getModule(name, context)!!

  @Test
  fun networkStatusFollowsTheActiveNetwork() {
    val cm = app.getSystemService(ConnectivityManager::class.java)
    val network = module("NetworkModule") as NetworkModule
    // The active network is given the INTERNET capability, so isConnected resolves true. With the
    // active network info cleared, it resolves false.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().apply {
      shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    })
    assertEquals(true, call { network.isConnected(it) }.value)
    shadowOf(cm).setActiveNetworkInfo(null)
    assertEquals(false, call { network.isConnected(it) }.value)
  }

  @Test
  fun credentialsAreKeptEncryptedForTheTwoKeysOnly() {
    // Registers the in-memory key store and AES generator so SecureStorageModule can make its key
    // on the JVM.
    installProvider("AndroidKeyStore", Triple("KeyStore", "AndroidKeyStore", ::AndroidKeyStoreSpi),
      Triple("KeyGenerator", "AES", ::AndroidKeyGenerator))
    val storage = module("SecureStorageModule") as SecureStorageModule
    assertNull(call { storage.set("session.loginToken", "login-1", it) }.code)
    // A second module instance reads back what the first one stored, because the key lives in
    // AndroidKeyStoreSpi's shared map and the ciphertext lives in preferences.
    assertEquals("login-1", call { (module("SecureStorageModule") as SecureStorageModule).get("session.loginToken", it) }.value)
    // No stored preference value contains the plaintext token.
    assertFalse(app.getSharedPreferences("xfx.credentials", 0).all.values.any { "login-1" in it.toString() })
    assertNull(call { storage.remove("session.loginToken", it) }.code)
    assertNull(call { storage.get("session.loginToken", it) }.value)
    // Keys outside the allowed set are rejected with INVALID_KEY.
    assertEquals("INVALID_KEY", call { storage.set("session.other", "x", it) }.code)
  }

  @Test
  fun onlyAllowListedLogLinesReachLogcat() {
    val logger = module("LoggerModule") as LoggerModule
    // Only the allowed event and level pairs are logged, and only allowed fields survive. The
    // token is dropped from startup_failed, apm_ready loses its code, the verbose line is dropped,
    // and the unknown event user_typed never reaches the log. Fields come out in the order event,
    // level, code.
    logger.write("warn", "startup_failed", """{"code":"TIMEOUT","token":"secret"}""")
    logger.write("info", "apm_ready", """{"code":"SECRET"}""")
    logger.write("verbose", "startup_failed", "{}")
    logger.write("info", "user_typed", "{}")
    val lines = ShadowLog.getLogsForTag("XfxApp").map { it.msg }
    assertEquals(listOf("""{"event":"startup_failed","level":"warn","code":"TIMEOUT"}""", """{"event":"apm_ready","level":"info"}"""), lines)
  }

  @Test
  fun notificationPermissionIsAskedThroughTheActivity() {
    val permissions = module("PermissionModule") as PermissionModule
    val notifications = Manifest.permission.POST_NOTIFICATIONS
    // CAMERA is answered "unavailable". POST_NOTIFICATIONS starts "denied" because the app does
    // not hold it.
    assertEquals("unavailable", call { permissions.getStatus(Manifest.permission.CAMERA, it) }.value)
    assertEquals("denied", call { permissions.getStatus(notifications, it) }.value)
    val activity = Robolectric.buildActivity(PermissionTestActivity::class.java).setup().get()
    // Makes the activity current, so request can ask through it. The first request stays pending,
    // and a second request made meanwhile resolves "unavailable".
    context.onHostResume(activity)
    val request = RecordingPromise().also { permissions.request(notifications, it) }.await(200)
    assertEquals("unavailable", call { permissions.request(notifications, it) }.value)
    // Delivering a grant with request code 8601 through the stored listener resolves the pending
    // request as "granted".
    activity.listener!!.onRequestPermissionsResult(8601, arrayOf(notifications), intArrayOf(PackageManager.PERMISSION_GRANTED))
    assertEquals("granted", request.value)
    // getStatus reflects the app's real grant state once the permission is granted.
    shadowOf(app).grantPermissions(notifications)
    assertEquals("granted", call { permissions.getStatus(notifications, it) }.value)
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  fun installedAppsAreLauncherAppsOfTheUserWithIcons() {
    val pm = shadowOf(app.packageManager)
    // Four launcher packages are installed: two user apps, a FLAG_SYSTEM app and this app itself.
    // Only the two user apps are listed, ordered by title.
    for ((name, label, flags) in listOf(Triple("com.example.zeta", "zeta", 0), Triple("com.example.alpha", "Alpha", 0),
        Triple("com.android.settings", "Settings", ApplicationInfo.FLAG_SYSTEM), Triple(app.packageName, "Self", 0))) {
      pm.installPackage(PackageInfo().apply {
        packageName = name
        applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = label; this.flags = flags }
      })
      val main = ComponentName(name, "$name.Main")
      pm.addActivityIfNotPresent(main)
      pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }
    val apps = JSONArray(call { (module("InstalledAppsModule") as InstalledAppsModule).getInstalledApps(it) }.value as String)
    assertEquals(listOf("Alpha", "zeta"), (0 until apps.length()).map { apps.getJSONObject(it).getString("title") })
    val icon = Base64.decode(apps.getJSONObject(0).getString("iconBase64"), Base64.DEFAULT)
    // FF D8 is the JPEG start-of-image marker, so icons come back as Base64 JPEG.
    assertTrue(icon.size > 2 && icon[0] == 0xFF.toByte() && icon[1] == 0xD8.toByte())
  }

  @Test
  fun deviceInfoModuleIsBuiltLazilyByName() {
    // The lazy package returns null for names it does not own. It reports RNDeviceInfo as not
    // needing eager init, so the module is built only when it is first looked up.
    val lazy = LazyDeviceInfoPackage()
    assertNull(lazy.getModule("NetworkModule", context))
    assertFalse(lazy.getReactModuleInfoProvider().getReactModuleInfos().getValue("RNDeviceInfo").needsEagerInit)
    val device = lazy.getModule("RNDeviceInfo", context) as RNDeviceModule
    assertEquals(35, call { device.getApiLevel(it) }.value)
  }
}
