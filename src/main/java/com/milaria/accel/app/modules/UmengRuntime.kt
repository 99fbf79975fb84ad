/*
 * Performs the one-time, process-wide Umeng SDK setup shared by the analytics, APM and device
 * modules. initialize is synchronized so that concurrent callers run one at a time, while the
 * volatile isReady lets other threads read readiness without taking the lock. A failed attempt
 * leaves isReady false, so a later call tries the whole setup again.
 */
package com.milaria.accel.app.modules

import android.os.Bundle
import com.facebook.react.bridge.ReactApplicationContext
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.umeng.umcrash.UMCrash

object UmengRuntime {
  @Volatile
  var isReady: Boolean = false
    private set

  @Synchronized
  fun initialize(context: ReactApplicationContext): Boolean {
    // After the first success, later calls return true without configuring anything again.
    if (isReady) {
      return true
    }
    return try {
      UMConfigure.setLogEnabled(false)
      // Device identifier collection disabled.
      UMConfigure.enableImeiCollection(false)
      UMConfigure.enableImsiCollection(false)
      UMConfigure.enableIccidCollection(false)
      UMConfigure.enableWiFiMacCollection(false)
      UMConfigure.enableAplCollection(false)
      // The crash options are applied before preInit and init.
      UMCrash.initConfig(
        Bundle().apply {
          putBoolean("enableJavaLog", true)
          putBoolean("enableNativeLog", true)
          putBoolean("enableANRLog", true)
          putBoolean("enablePaLog", true)
          putBoolean("enableLaunchLog", true)
          putBoolean("enableMemLog", true)
          putBoolean("enableUnexpLog", true)
          putBoolean("enablePageLog", true)
          putBoolean("enablePowerLog", true)
          putBoolean("enableFlutterLog", false)
          putBoolean("enableMemLeakLog", true)
          putBoolean("enableNetLog", false)
          putBoolean("enableH5PageLog", true)
          putBoolean("enableCodeLog", false)
        },
      )
      // The order is preInit, policy result, manual page mode, then init; isReady changes only
      // after init returns without throwing.
      UMConfigure.preInit(context, APP_KEY, CHANNEL)
      UMConfigure.submitPolicyGrantResult(context, true)
      // Pages are reported manually through trackPage.
      MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL)
      UMConfigure.init(context, APP_KEY, CHANNEL, UMConfigure.DEVICE_TYPE_PHONE, null)
      isReady = true
      true
    } catch (_: Exception) {
      // Umeng initialization failed.
      false
    } catch (_: LinkageError) {
      // Umeng SDK not linkable.
      false
    }
  }

  private const val APP_KEY = "YOUR_UMENG_APP_KEY"
  private const val CHANNEL = "xfxacc"
}
