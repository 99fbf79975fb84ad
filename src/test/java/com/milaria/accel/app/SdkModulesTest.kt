/*
 * Robolectric tests that take each SDK-backed native module from XfxAppPackage, bound to a
 * TestReactContext, and check how its promises settle. Each JS-style call goes through `call`,
 * which hands the module a RecordingPromise and runs the main looper until it settles, so
 * assertions read its resolved value or reject code. Two shadows change SDK behaviour for single
 * tests: ShadowMobclickAgent records resume and pause into a companion list, and SilentAuthHelper
 * makes getLoginToken do nothing. Calls that need an activity run after foreground(), which
 * resumes a real activity on the context; the pay page bridge and web view are tested directly.
 */
package com.milaria.accel.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.milaria.accel.app.modules.DouyinPayModule
import com.milaria.accel.app.modules.OneTapModule
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.ss.android.dypay.api.DyPay
import com.ss.android.dypay.webview.DyJsWebView
import com.ss.android.dypay.webview.JsBridge
import com.umeng.analytics.MobclickAgent
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import com.milaria.accel.app.modules.UmengAnalyticsModule
import com.milaria.accel.app.modules.UmengApmModule
import com.milaria.accel.app.modules.UmengDeviceModule
import com.milaria.accel.app.modules.UmengPageTracker
import com.milaria.accel.app.modules.WechatSupportModule
import com.milaria.accel.app.modules.XfxAppPackage
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@Implements(MobclickAgent::class)
class ShadowMobclickAgent {
  companion object {
    /**
     * Lives in the companion, so one test's calls are visible to the next; the test using it
     * compares the whole list and counts on it starting empty.
     */
    val calls = mutableListOf<String>()
    @JvmStatic @Implementation fun onResume(context: Context) { calls += "resume" }
    @JvmStatic @Implementation fun onPause(context: Context) { calls += "pause" }
  }
}

/** A sign-in service that never opens its page. */
@Implements(PhoneNumberAuthHelper::class)
class SilentAuthHelper {
  /**
   * Returning Unit means the sign-in page is never opened and no listener callback is ever made.
   */
  @Implementation fun getLoginToken(activity: Activity, timeoutMs: Int) = Unit
}

@RunWith(RobolectricTestRunner::class)
class SdkModulesTest {
  private val app = RuntimeEnvironment.getApplication()
  private val context = TestReactContext(app)
  /**
   * The `!!` fails the test at once if the package has no module by that name.
   */
  private fun module(name: String) = XfxAppPackage().getModule(name, context)!!

  @Test
  fun analyticsAndApmRunOnTheUmengSdk() {
    val analytics = module("UmengAnalyticsModule") as UmengAnalyticsModule
    val apm = module("UmengApmModule") as UmengApmModule
    // Before initialize, an event is expected to resolve false rather than reject.
    assertEquals(false, call { analytics.trackEvent("login_success", it) }.value)
    assertEquals(true, call { analytics.initialize(it) }.value)
    assertEquals(true, call { apm.initialize(it) }.value)
    assertEquals(true, call { analytics.trackEvent("login_success", it) }.value)
    // After initialize, only some event names are accepted: "login_success" resolves true,
    // "typed_password" resolves false.
    assertEquals(false, call { analytics.trackEvent("typed_password", it) }.value)
    assertEquals(true, call { analytics.trackPage("Home", true, it) }.value)
    assertEquals(false, call { analytics.trackPage("Secret", true, it) }.value)
    // A 32-character lowercase hex id is accepted; the same id in uppercase resolves false.
    assertEquals(true, call { analytics.identifyAccount("0123456789abcdef0123456789abcdef", it) }.value)
    assertEquals(false, call { analytics.identifyAccount("0123456789ABCDEF0123456789ABCDEF", it) }.value)
    assertEquals(true, call { analytics.clearAccount(it) }.value)
    assertEquals(true, call { apm.reportError("VPN_START_FAILED", it) }.value)
    assertEquals(false, call { apm.reportError("SOMETHING_ELSE", it) }.value)
  }

  @Test
  @Config(shadows = [ShadowMobclickAgent::class])
  fun analyticsResumeAndPauseStayPaired() {
    val analytics = module("UmengAnalyticsModule") as UmengAnalyticsModule
    // Five host callbacks plus initialize yield only three entries, alternating resume and pause,
    // so the module is expected to skip calls that would break that alternation, including those
    // before initialize and after destroy.
    analytics.onHostResume()
    call { analytics.initialize(it) }
    analytics.onHostResume()
    analytics.onHostPause()
    analytics.onHostDestroy()
    analytics.onHostResume()
    assertEquals(listOf("resume", "pause", "resume"), ShadowMobclickAgent.calls)
  }

  @Test
  fun thePageTrackerKeepsOnePageOpen() {
    val log = mutableListOf<String>()
    val pages = UmengPageTracker({ log += "start $it" }, { log += "end $it" })
    // Trace: Home enters (start Home), Home enters again (nothing), Profile enters (end Home,
    // start Profile), Home leaves while not open (nothing), Profile leaves (end Profile).
    for ((page, entering) in listOf("Home" to true, "Home" to true, "Profile" to true, "Home" to false, "Profile" to false)) {
      pages.update(page, entering)
    }
    assertEquals(listOf("start Home", "end Home", "start Profile", "end Profile"), log)
  }

  @Test
  fun oaidIsTheSdksValueOrEmptyAfterTwoSeconds() {
    val promise = RecordingPromise().also { (module("UmengDeviceModule") as UmengDeviceModule).getOaid(it) }
    // Real time for work on other threads to run before the main looper's clock is moved forward.
    Thread.sleep(300)
    shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
    // With no value from the SDK within two seconds of looper time, the promise resolves to an
    // empty string.
    assertEquals("", promise.value)
  }

  @Test
  fun wechatChatNeedsWechatInstalled() {
    // Without the chat app installed in the test environment, open resolves false instead of
    // rejecting.
    assertEquals(false, call { (module("WechatSupportModule") as WechatSupportModule).open("wx123", "ww456", "https://work.weixin.qq.com/kfid/x", it) }.value)
  }

  /**
   * onHostResume makes the activity the context's current one, which the one-tap and pay calls
   * below need.
   */
  private fun foreground() = Robolectric.buildActivity(Activity::class.java).setup().get().also { context.onHostResume(it) }

  /**
   * A complete UI configuration; the invalid-config loop changes one key of a copy at a time.
   */
  private val uiConfig = JSONObject(mapOf("backgroundColor" to "#0A2143", "textColor" to "#FFFFFF", "slogan" to "一键登录",
    "loginButtonText" to "登录", "smsFallbackText" to "短信登录", "termsTitle" to "用户协议", "termsUrl" to "https://accel.test/terms",
    "privacyTitle" to "隐私政策", "privacyUrl" to "https://accel.test/privacy", "privacyTextColor" to "#A9BFD8", "privacyLinkColor" to "#67DFDE"))

  /**
   * initialize(false) resolving false and initialize(true) resolving true is checked on every
   * setup before an activity is brought to the foreground.
   */
  private fun readyOneTap() = (module("OneTapModule") as OneTapModule).also { oneTap ->
    assertEquals(false, call { oneTap.initialize(false, it) }.value)
    assertEquals(true, call { oneTap.initialize(true, it) }.value)
    foreground()
  }

  @Test
  fun oneTapSignInSettlesAsThePageAnswers() {
    val oneTap = readyOneTap()
    // The helper's shared instance; the test reads authPageShown and registerViews from it and
    // drives its listener.
    val helper = PhoneNumberAuthHelper.getInstance(app, null)
    // Waits only 100 ms, so the returned promise is usually still pending while the page is open.
    fun request() = RecordingPromise().also { oneTap.requestToken(uiConfig.toString(), it) }.await(100)
    // Putting null removes "slogan"; "blue?" is not a colour and the terms link uses http, and
    // each is rejected with ONE_TAP_CONFIG_INVALID.
    for ((key, bad) in listOf("slogan" to null, "textColor" to "blue?", "termsUrl" to "http://accel.test/terms")) {
      val config = JSONObject(uiConfig.toString()).put(key, bad)
      assertEquals("ONE_TAP_CONFIG_INVALID", call { oneTap.requestToken(config.toString(), it) }.code)
    }
    val token = request()
    assertTrue(helper.authPageShown && !token.settled)
    // A second request while one is pending is rejected rather than queued.
    assertEquals("ONE_TAP_BUSY", call { oneTap.requestToken(uiConfig.toString(), it) }.code)
    // The token promise resolves with the "token" field of the success payload.
    helper.listener!!.onTokenSuccess("""{"code":"600000","token":"phone-token"}""")
    assertEquals("phone-token", token.await().value)
    call { oneTap.closeAuthPage(it) }
    assertFalse(helper.authPageShown)

    val closed = request()
    // The close view registered on the page cancels the pending request.
    helper.registerViews.getValue("xfx_one_tap_close").customInterface!!.onClick(app)
    assertEquals("ONE_TAP_CANCELLED", closed.await().code)
    val sms = request()
    helper.registerViews.getValue("xfx_one_tap_sms_fallback").customInterface!!.onClick(app)
    assertEquals("ONE_TAP_SMS_FALLBACK", sms.await().code)
    // After the SMS fallback rejection the page stays shown until 200 ms of looper time pass.
    assertTrue(helper.authPageShown)
    shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS)
    assertFalse(helper.authPageShown)
    val cancelled = request()
    // cancel rejects the pending request with ONE_TAP_CANCELLED and hides the page.
    call { oneTap.cancel(it) }
    assertEquals("ONE_TAP_CANCELLED", cancelled.code)
    assertFalse(helper.authPageShown)
    assertEquals(true, call { oneTap.prefetch(it) }.value)
  }

  @Test
  @Config(shadows = [SilentAuthHelper::class])
  fun aSignInPageThatNeverOpensTimesOut() {
    val oneTap = readyOneTap()
    val token = RecordingPromise().also { oneTap.requestToken(uiConfig.toString(), it) }.await(100)
    // With the page never opened, the request is expected to time out within 15 seconds of looper
    // time.
    shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS)
    assertEquals("ONE_TAP_TIMEOUT", token.code)
  }

  @Test
  fun payingWithoutThePayAppPaysNothing() {
    val pay = module("DouyinPayModule") as DouyinPayModule
    assertEquals(false, call { pay.isAvailable(it) }.value)
    foreground()
    val params = JSONObject(mapOf("appid" to "app-1", "partnerid" to "partner-1", "prepayid" to "prepay-1",
      "package" to "Sign=DYPay", "noncestr" to "nonce", "timestamp" to "1765000000", "sign" to "signature"))
    // A "package" value other than the one in params makes the call reject as invalid.
    assertEquals("PAYMENT_INVALID", call { pay.pay(JSONObject(params.toString()).put("package", "x").toString(), it) }.code)
    assertEquals(DyPay.RESULT_NOT_INSTALLED, call { pay.pay(params.toString(), it) }.value)
    // Paying again with the same params resolves "3".
    assertEquals("3", call { pay.pay(params.toString(), it) }.value)
    // DyPay.answer sets what the pay call returns; the finally block restores the not-installed
    // answer so later tests see the default.
    DyPay.answer = { "0" }
    try {
      // A new prepayid is used for the paid order, which resolves "0".
      assertEquals("0", call { pay.pay(params.put("prepayid", "prepay-2").toString(), it) }.value)
    } finally {
      DyPay.answer = { DyPay.RESULT_NOT_INSTALLED }
    }
  }

  @Test
  fun thePayPageBridgeOpensSchemesAndAnswersCallbacks() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val answers = mutableListOf<JSONObject>()
    val bridge = JsBridge(activity) { answers += JSONObject(it) }
    // An openAppSchema call starts an ACTION_VIEW intent for the URL in its nested params string
    // and answers code 1 with the callback_id as response_id.
    bridge.jsbCall("""{"method":"openAppSchema","params":"{\"url\":\"paysdk://pay?order=1\"}","callback_id":"cb-1"}""")
    val opened = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW to "paysdk://pay?order=1", opened.action to opened.dataString)
    bridge.jsbCall("""{"method":"noSuchMethod","callback_id":"cb-2"}""")
    bridge.jsbCall("not json")
    // An unknown method answers code 0 with its callback_id; input that is not JSON still answers
    // code 0, with an empty response_id.
    assertEquals(listOf(1 to "cb-1", 0 to "cb-2", 0 to ""), answers.map { it.getInt("code") to it.getString("response_id") })

    val page = DyJsWebView(activity)
    page.setHeaderParams(mapOf("X-Pay" to "1"))
    page.loadUrl("https://pay.accel.test/")
    // Header params set before loadUrl are sent as extra HTTP headers on that load.
    assertEquals(mapOf("X-Pay" to "1"), shadowOf(page.webView).lastAdditionalHttpHeaders)
    // JavaScript stays off until the page is attached to a window by setContentView.
    assertFalse(page.settings.javaScriptEnabled)
    activity.setContentView(page)
    assertTrue(page.settings.javaScriptEnabled && page.settings.domStorageEnabled && !page.settings.allowFileAccess)
  }
}
