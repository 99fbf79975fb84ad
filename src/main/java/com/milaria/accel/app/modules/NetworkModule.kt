/*
 * Reports to JavaScript whether the active network advertises internet capability.
 */
package com.milaria.accel.app.modules

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.milaria.accel.app.specs.NativeNetworkModuleSpec

class NetworkModule(context: ReactApplicationContext) : NativeNetworkModuleSpec(context) {
  override fun getName(): String = "NetworkModule"

  override fun isConnected(promise: Promise) {
    try {
      val manager = reactApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
      // Null capabilities resolve false through the comparison with true, so they do not throw.
      promise.resolve(capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true)
    } catch (e: Exception) {
      // Any exception rejects with a fixed code and message; the exception itself is not passed
      // on.
      promise.reject("NETWORK_STATUS_FAILED", "Network status unavailable")
    }
  }
}
