/*
 * Creates the React host on first use from the autolinked packages, swapping one of them and
 * adding the app's own. It loads React Native only in the main process, and it wraps
 * attachBaseContext in launch trace calls.
 */
package com.milaria.accel.app

import android.app.Application
import android.content.Context
import android.webkit.WebView
import com.efs.sdk.launch.LaunchManager
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.milaria.accel.app.modules.LazyDeviceInfoPackage
import com.milaria.accel.app.modules.XfxAppPackage

class MainApplication : Application(), ReactApplication {
    // Replaces the autolinked device info package with the lazy variant.
    override val reactHost: ReactHost by lazy {
        val packages = PackageList(this).packages
        // Matching by class-name string needs no compile-time reference to that package; if no
        // autolinked package has this exact name, nothing is removed.
        packages.removeAll { it.javaClass.name == "com.learnium.RNDeviceInfo.RNDeviceInfo" }
        packages += LazyDeviceInfoPackage()
        packages += XfxAppPackage()
        getDefaultReactHost(
            context = applicationContext,
            packageList = packages,
            useDevSupport = false,
        )
    }

    override fun onCreate() {
        super.onCreate()
        // Only the process named after the package disables WebView debugging and loads React
        // Native; any other process of the app skips both steps but still records the trace.
        if (Application.getProcessName() == this.packageName) {
            WebView.setWebContentsDebuggingEnabled(false)
            ReactNativeApplicationEntryPoint.loadReactNative(this)
        }
        LaunchManager.onTraceApp(this,"app_onCreate",false)
    }

    override fun attachBaseContext(base: Context) {
        LaunchManager.onTraceApp(this,"app_attachBaseContext",true)
        super.attachBaseContext(base)
        LaunchManager.onTraceApp(this,"app_attachBaseContext",false)
    }
}
