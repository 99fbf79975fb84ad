/*
 * Supplies the app's native modules to React Native. getModule builds a new instance for a
 * requested name and returns null for any unknown name. getReactModuleInfoProvider describes the
 * same fourteen names, each through moduleInfo, which marks every module except NativeSplashModule
 * as a TurboModule. A module added to the app needs an entry in both places, with keys that match
 * the name its class reports.
 */
package com.milaria.accel.app.modules

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class XfxAppPackage : BaseReactPackage() {
  /**
   * Each name here must also appear in the info map below, with the class placed in this package,
   * because moduleInfo builds the class name from the module name.
   */
  override fun getModule(name: String, context: ReactApplicationContext): NativeModule? =
    when (name) {
      "NetworkModule" -> NetworkModule(context)
      "ControlPlaneModule" -> ControlPlaneModule(context)
      "AccelHostModule" -> AccelHostModule(context)
      "SecureStorageModule" -> SecureStorageModule(context)
      "LoggerModule" -> LoggerModule(context)
      "NativeSplashModule" -> NativeSplashModule(context)
      "PermissionModule" -> PermissionModule(context)
      "OneTapModule" -> OneTapModule(context)
      "DouyinPayModule" -> DouyinPayModule(context)
      "UmengAnalyticsModule" -> UmengAnalyticsModule(context)
      "UmengApmModule" -> UmengApmModule(context)
      "UmengDeviceModule" -> UmengDeviceModule(context)
      "WechatSupportModule" -> WechatSupportModule(context)
      "InstalledAppsModule" -> InstalledAppsModule(context)
      else -> null
    }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
    ReactModuleInfoProvider {
      // Each key must equal the name passed to moduleInfo so that a lookup by name finds the
      // matching info.
      mapOf(
        "UmengAnalyticsModule" to moduleInfo("UmengAnalyticsModule"),
        "UmengApmModule" to moduleInfo("UmengApmModule"),
        "UmengDeviceModule" to moduleInfo("UmengDeviceModule"),
        "LoggerModule" to moduleInfo("LoggerModule"),
        "SecureStorageModule" to moduleInfo("SecureStorageModule"),
        "ControlPlaneModule" to moduleInfo("ControlPlaneModule"),
        "AccelHostModule" to moduleInfo("AccelHostModule"),
        "PermissionModule" to moduleInfo("PermissionModule"),
        "NetworkModule" to moduleInfo("NetworkModule"),
        "OneTapModule" to moduleInfo("OneTapModule"),
        "DouyinPayModule" to moduleInfo("DouyinPayModule"),
        "WechatSupportModule" to moduleInfo("WechatSupportModule"),
        "InstalledAppsModule" to moduleInfo("InstalledAppsModule"),
        "NativeSplashModule" to moduleInfo("NativeSplashModule"),
      )
    }

  /**
   * The class name is built from the module name, e.g. "LoggerModule" gives
   * com.milaria.accel.app.modules.LoggerModule. The flags are canOverrideExistingModule,
   * needsEagerInit, isCxxModule and isTurboModule. Only NativeSplashModule is registered as a
   * non-TurboModule.
   */
  private fun moduleInfo(name: String): ReactModuleInfo =
    ReactModuleInfo(
      name,
      "com.milaria.accel.app.modules.$name",
      false,
      false,
      false,
      name != "NativeSplashModule",
    )
}
