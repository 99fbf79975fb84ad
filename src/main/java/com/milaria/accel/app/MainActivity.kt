/*
 * Shows the React Native root component and lays a native launch overlay over it until
 * hideNativeLaunchScreen removes it. onCreate adds the overlay after super.onCreate, and the
 * lifecycle callbacks wrap their super calls in LaunchManager and PageManger trace calls.
 */
package com.milaria.accel.app

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.efs.sdk.launch.LaunchManager
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.umeng.pagesdk.PageManger

class MainActivity : ReactActivity() {
    /**
     * Set in onCreate and cleared by hideNativeLaunchScreen, so after the first hide a later call
     * finds null and does nothing.
     */
    private var nativeLaunchOverlay: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        LaunchManager.onTracePage(this, "page_onCreate", true)
        PageManger.onTracePageBegin(this, "onCreate", true)
        // The androidx splash screen API must be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        val mainView = findViewById<FrameLayout>(android.R.id.content)
        // Passing mainView with attachToRoot false gives the overlay FrameLayout layout params
        // without attaching it; adding it afterwards makes it the last child of the content frame,
        // so it draws above the children already there.
        nativeLaunchOverlay = layoutInflater.inflate(R.layout.native_launch_screen, mainView, false)
        mainView.addView(nativeLaunchOverlay)
        PageManger.onTracePageEnd(this, "onCreate", true)
    }

    fun hideNativeLaunchScreen() {
        // Callable from any thread; the removal and the reset both run on the UI thread, and the
        // parent cast tolerates an overlay that is already detached.
        runOnUiThread {
            nativeLaunchOverlay?.let { overlay ->
                (overlay.parent as? ViewGroup)?.removeView(overlay)
            }
            nativeLaunchOverlay = null
        }
    }

    /**
     * Returns the name of the main component registered from JavaScript. This is
     * used to schedule rendering of the component.
     */
    override fun getMainComponentName(): String = "XfxAccelApp"

    /**
     * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
     * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
     */
    override fun createReactActivityDelegate(): ReactActivityDelegate =
        DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)

    override fun onPause() {
        PageManger.onTracePageBegin(this, "onPause", true)
        super.onPause()
        PageManger.onTracePageEnd(this, "onPause", true)
    }

    override fun onRestart() {
        LaunchManager.onTracePage(this, "page_onReStart", true)
        super.onRestart()
    }

    override fun onResume() {
        PageManger.onTracePageBegin(this, "onResume", true)
        super.onResume()
        PageManger.onTracePageEnd(this, "onResume", true)
        // This launch trace is recorded after super.onResume and the page trace end, and unlike
        // the other launch traces it passes false.
        LaunchManager.onTracePage(this, "page_onResume", false)
    }

    override fun onStart() {
        LaunchManager.onTracePage(this, "page_onStart", true)
        PageManger.onTracePageBegin(this, "onStart", true)
        super.onStart()
        PageManger.onTracePageEnd(this, "onStart", true)
    }

    override fun onStop() {
        LaunchManager.onTracePage(this, "page_onStop", true)
        super.onStop()
    }
}
