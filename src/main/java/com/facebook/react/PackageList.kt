package com.facebook.react

import android.app.Application
import com.facebook.react.shell.MainReactPackage
import com.learnium.RNDeviceInfo.RNDeviceInfo

/**
 * The autolinked package list that React Native's Gradle plugin generates for this app: React Native's
 * own package and the npm packages with native code (react-native-device-info).
 */
class PackageList(application: Application) {
  val packages: MutableList<ReactPackage>
    get() = mutableListOf(MainReactPackage(), RNDeviceInfo())
}
