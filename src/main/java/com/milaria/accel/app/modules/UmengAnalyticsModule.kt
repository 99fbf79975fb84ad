/*
 * Exposes Umeng analytics to JS, letting through only allowlisted event names, page names and
 * 32-character hex account hashes; anything else resolves false without touching the SDK. Every
 * accepted call goes through execute, which needs UmengRuntime.isReady and turns exceptions into
 * false. Host lifecycle events set hostResumed, while analyticsResumed makes sure
 * MobclickAgent.onResume and onPause alternate and are never repeated. Because initialize may
 * finish after the host has already resumed, it replays the resume once the runtime becomes ready.
 * invalidate closes the page tracker so that a page still open gets its end call.
 */
package com.milaria.accel.app.modules

import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.umeng.analytics.MobclickAgent
import com.milaria.accel.app.specs.NativeUmengAnalyticsModuleSpec

class UmengAnalyticsModule(context: ReactApplicationContext) :
  NativeUmengAnalyticsModuleSpec(context),
  LifecycleEventListener {
  /**
   * Holds at most one open page and forwards start and end calls to MobclickAgent, so page start
   * and end events stay paired.
   */
  private val pages = UmengPageTracker(MobclickAgent::onPageStart, MobclickAgent::onPageEnd)
  /**
   * Records the latest host lifecycle state so initialize can catch up on a resume that happened
   * before the SDK was ready.
   */
  private var hostResumed = false
  /**
   * True only between a successful onResume and the next pause; it guards against calling onResume
   * twice or onPause without a resume.
   */
  private var analyticsResumed = false

  init {
    // Registered for the module's lifetime; invalidate removes it.
    reactApplicationContext.addLifecycleEventListener(this)
  }

  override fun getName(): String = NAME

  override fun initialize(promise: Promise) {
    reactApplicationContext.runOnUiQueueThread {
      val initialized = UmengRuntime.initialize(reactApplicationContext)
      // For example, onHostResume fires first, resumeAnalytics returns early because isReady is
      // false, then init succeeds here and the missed resume is applied.
      if (initialized && hostResumed) {
        resumeAnalytics()
      }
      promise.resolve(initialized)
    }
  }

  override fun trackEvent(name: String, promise: Promise) {
    // Unlisted names, such as "vpn_start", resolve false even when the runtime is ready.
    if (!setOf(
        "startup_complete",
        "login_success",
        "register_success",
        "logout",
        "member_refresh",
        "vpn_ready",
        "vpn_stop",
        "vpn_permission_denied",
        "vpn_failed",
      ).contains(name)
    ) {
      promise.resolve(false)
      return
    }
    execute(promise) { MobclickAgent.onEvent(reactApplicationContext, name) }
  }

  override fun trackPage(name: String, entering: Boolean, promise: Promise) {
    if (!setOf("Home", "Membership", "Profile").contains(name)) {
      promise.resolve(false)
      return
    }
    execute(promise) { pages.update(name, entering) }
  }

  override fun identifyAccount(accountIdHash: String, promise: Promise) {
    // matches needs the whole string to fit, so uppercase hex or a length other than 32 resolves
    // false.
    if (!Regex("[a-f0-9]{32}").matches(accountIdHash)) {
      promise.resolve(false)
      return
    }
    execute(promise) { MobclickAgent.onProfileSignIn(PROVIDER, accountIdHash) }
  }

  override fun clearAccount(promise: Promise) {
    // No argument to validate; it is still gated by runtime readiness inside execute.
    execute(promise) { MobclickAgent.onProfileSignOff() }
  }

  override fun onHostResume() {
    hostResumed = true
    resumeAnalytics()
  }

  override fun onHostPause() {
    hostResumed = false
    pauseAnalytics()
  }

  override fun onHostDestroy() {
    // Destroy is handled like a pause so that an open analytics session is closed.
    hostResumed = false
    pauseAnalytics()
  }

  override fun invalidate() {
    // Removed first so that no lifecycle callback arrives while teardown runs; super.invalidate
    // runs even if closing the tracker throws.
    reactApplicationContext.removeLifecycleEventListener(this)
    try {
      pages.close()
    } catch (_: Exception) {
      // Page tracker cleanup failures are ignored.
    } finally {
      super.invalidate()
    }
  }

  private fun execute(promise: Promise, action: () -> Unit) {
    // When the runtime is not ready, the action is skipped and JS gets false rather than an error.
    if (!UmengRuntime.isReady) {
      promise.resolve(false)
      return
    }
    try {
      action()
      promise.resolve(true)
    } catch (_: Exception) {
      // Analytics call failed; report it to JS as false.
      promise.resolve(false)
    }
  }

  private fun resumeAnalytics() {
    if (!UmengRuntime.isReady || analyticsResumed) {
      return
    }
    try {
      // Falls back to the application context when no activity is current.
      MobclickAgent.onResume(reactApplicationContext.currentActivity ?: reactApplicationContext)
      analyticsResumed = true
    } catch (_: Exception) {
      analyticsResumed = false
    }
  }

  private fun pauseAnalytics() {
    if (!UmengRuntime.isReady || !analyticsResumed) {
      return
    }
    try {
      MobclickAgent.onPause(reactApplicationContext.currentActivity ?: reactApplicationContext)
    } catch (_: Exception) {
      // Pause failures are ignored.
    } finally {
      // Cleared even when onPause throws, so a later resume can call onResume again.
      analyticsResumed = false
    }
  }

  private companion object {
    const val NAME = "UmengAnalyticsModule"
    const val PROVIDER = "XFX"
  }
}
