/*
 * Lets JavaScript dismiss the native launch screen; the call does nothing unless the current
 * activity is a MainActivity.
 */
package com.milaria.accel.app.modules

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.milaria.accel.app.MainActivity

class NativeSplashModule(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {
  override fun getName(): String = "NativeSplashModule"

  @ReactMethod
  fun hide() {
    (reactApplicationContext.currentActivity as? MainActivity)
      ?.hideNativeLaunchScreen()
  }
}
