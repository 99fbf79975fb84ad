/*
 * Boots the real MainApplication and MainActivity under Robolectric. It checks that exactly one
 * overlay with background colour 0xFF0A2143 covers the content frame after start, and that none
 * remains once NativeSplashModule.hide runs.
 */
package com.milaria.accel.app

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.widget.FrameLayout
import androidx.core.view.children
import com.milaria.accel.app.modules.NativeSplashModule
import com.milaria.accel.app.modules.XfxAppPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startShowsLaunchOverlayUntilTheSplashModuleHidesIt() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    assertNotNull(app.reactHost)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val content = activity.findViewById<FrameLayout>(android.R.id.content)
    // Counts only those direct children of the content frame whose background is a ColorDrawable
    // of exactly this colour.
    fun overlays() = content.children.count { (it.background as? ColorDrawable)?.color == 0xFF0A2143.toInt() }
    assertEquals(1, overlays())

    val context = TestReactContext(app)
    // Attaches the running activity to the React context before hide is called on the module built
    // from XfxAppPackage.
    context.onHostResume(activity)
    (XfxAppPackage().getModule("NativeSplashModule", context) as NativeSplashModule).hide()
    assertEquals(0, overlays())
  }
}
