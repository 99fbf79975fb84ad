/*
 * Exposes the device-info native module to React Native under the name RNDeviceInfo. The info
 * provider advertises that one name, and getModule builds the module only when that name is
 * requested, returning null for any other name.
 */
package com.milaria.accel.app.modules

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.learnium.RNDeviceInfo.RNDeviceModule

/** Lazily loads RN Device Info only through this package. */
class LazyDeviceInfoPackage : BaseReactPackage() {
  override fun getModule(
    name: String,
    context: ReactApplicationContext,
  ): NativeModule? =
    when (name) {
      "RNDeviceInfo" -> RNDeviceModule(context)
      else -> null
    }

  /**
   * The map key and the name given to ReactModuleInfo are the same name that getModule recognises.
   */
  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
    ReactModuleInfoProvider {
      mapOf(
        "RNDeviceInfo" to
          ReactModuleInfo(
            "RNDeviceInfo",
            RNDeviceModule::class.java.name,
            false,
            false,
            false,
            false,
          ),
      )
    }
}
