package com.facebook.react

import android.content.Context
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

/** What React Native's Gradle plugin generates for this app: loads React Native (new architecture). */
object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(context: Context) {
    SoLoader.init(context, OpenSourceMergedSoMapping)
    DefaultNewArchitectureEntryPoint.load()
  }
}
