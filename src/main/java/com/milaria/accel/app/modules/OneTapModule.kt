/*
 * Bridges a phone-number one-tap login SDK to React Native. JS calls initialize once to create the
 * shared SDK helper, may call prefetch to warm the login page, then calls requestToken to show the
 * auth page and settle a promise with a token or an error code. Every public entry point posts its
 * work to the main-thread handler, so the fields are only read and written on that thread. Only
 * one request is tracked, in pending. SDK results, custom-view clicks, UI click codes, a launch
 * watchdog, cancel, host destroy and invalidate all route through finish, which settles that
 * promise at most once. A separate authPageOpen flag records that the page still needs closing
 * after the promise has settled.
 */
package com.milaria.accel.app.modules

import android.app.Activity
import android.app.Application
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.mobile.auth.gatewayauth.AuthRegisterViewConfig
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.PreLoginResultListener
import com.mobile.auth.gatewayauth.TokenResultListener
import com.mobile.auth.gatewayauth.model.TokenRet
import com.milaria.accel.app.specs.NativeOneTapModuleSpec

import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import org.json.JSONObject

/**
 * Registers itself as a host lifecycle listener when constructed, so a destroyed host can cancel a
 * live request.
 */
class OneTapModule(context: ReactApplicationContext) : NativeOneTapModuleSpec(context), LifecycleEventListener {
    /**
     * All state changes run in runnables posted here, including those from SDK callbacks, so no
     * field needs locking.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Null until initialize succeeds and set back to null by invalidate; requestToken rejects with
     * ERROR_UNAVAILABLE while it is null.
     */
    private var helper: PhoneNumberAuthHelper? = null
    /**
     * The promise of the request in flight. Callbacks capture their own promise and compare it by
     * identity, so a late callback from an earlier request cannot settle a newer one.
     */
    private var pending: Promise? = null
    /**
     * Set when the SDK reports that the page started, or when finish leaves the page open. While
     * it is true, requestToken refuses with ONE_TAP_BUSY until closeAuthPageInternal clears it.
     */
    private var authPageOpen = false
    /**
     * Set only by invalidate and never reset; initialize then resolves false and requestToken and
     * prefetch refuse.
     */
    private var invalidated = false
    /**
     * Watchdog that fails the request if the page never reports that it started; cleared on page
     * start and in finish.
     */
    private var launchTimeout: Runnable? = null
    /**
     * At most one callback is registered at a time, because prepareProtocolPageSafeArea
     * unregisters the previous one first.
     */
    private var protocolPageLayoutCallback: Application.ActivityLifecycleCallbacks? = null
    /**
     * Delayed page close queued after an SMS fallback click; cancelled by any earlier close.
     */
    private var smsFallbackClose: Runnable? = null
    init { context.addLifecycleEventListener(this) }

    override fun getName() = NAME
    /**
     * Never rejects. It resolves true if a helper already exists, and false when privacy was not
     * accepted, the module is invalidated, the scheme is blank or the SDK throws. LinkageError is
     * caught separately because it is not an Exception.
     */
    override fun initialize(privacyAccepted: Boolean, promise: Promise) {
        Log.i(TAG, "initialize_requested privacyAccepted=$privacyAccepted")
        main.post {
            if (invalidated || !privacyAccepted) { promise.resolve(false); return@post }
            if (helper != null) { promise.resolve(true); return@post }
            if (ONE_TAP_ALI_AUTH_SCHEME.isBlank()) { Log.e(TAG, "initialize_failed reason=scheme_missing"); promise.resolve(false); return@post }
            try {
                // helper is assigned only after the whole apply block succeeds, so a throw leaves
                // it null and a later initialize call can retry.
                helper = PhoneNumberAuthHelper.getInstance(reactApplicationContext, null).apply {
                    reporter.setLoggerEnable(false)
                    reporter.setUploadEnable(false)
                    prohibitUseUtdid()
                    setAuthSDKInfo(ONE_TAP_ALI_AUTH_SCHEME)
                }
                Log.i(TAG, "initialize_success")
                promise.resolve(true)
            } catch (error: Exception) { Log.e(TAG, "initialize_failed type=${error.javaClass.simpleName}"); promise.resolve(false)
            } catch (error: LinkageError) { Log.e(TAG, "initialize_failed type=${error.javaClass.simpleName}"); promise.resolve(false) }
        }
    }

    /**
     * Guards run in order: unavailable, then busy, then no usable activity. The busy check
     * includes authPageOpen, so a page left open after a token or SMS fallback must be closed
     * through closeAuthPage or cancel before the next request.
     */
    override fun requestToken(uiConfigJson: String, promise: Promise) {
        main.post {
            Log.i(TAG, "request_token_started")
            val activeHelper = helper
            val activity = reactApplicationContext.currentActivity
            if (invalidated || activeHelper == null) { promise.reject(ERROR_UNAVAILABLE, "Number auth unavailable"); return@post }
            if (pending != null || authPageOpen) { promise.reject("ONE_TAP_BUSY", "Number auth already in progress"); return@post }
            if (activity == null || activity.isFinishing || activity.isDestroyed) { promise.reject(ERROR_UNAVAILABLE, "Foreground activity required"); return@post }
            try {
                // authUiConfig throws on bad JSON or values. Because pending is not set yet, the
                // catch rejects directly with ERROR_CONFIG instead of calling finish. Views
                // registered for the previous request are removed before new ones are added.
                activeHelper.setAuthUIConfig(authUiConfig(uiConfigJson))
                activeHelper.removeAuthRegisterViewConfig()
                // Close button on root view 1. If this request is still pending, a click settles
                // it as cancelled and closes the page; otherwise it only closes a stale page.
                activeHelper.addAuthRegistViewConfig(
                    CLOSE_BUTTON_ID,
                    AuthRegisterViewConfig.Builder()
                        .setView(closeButton())
                        .setRootViewId(1)
                        .setCustomInterface { _ ->
                            main.post {
                                if (pending === promise) finish(null, ERROR_CANCELLED)
                                else closeAuthPageInternal()
                            }
                        }
                        .build(),
                )
                // Read without the length and blank checks of textOf; a missing key throws a
                // JSONException, which becomes ERROR_CONFIG.
                val smsFallbackText = JSONObject(uiConfigJson).getString("smsFallbackText")
                activeHelper.addAuthRegistViewConfig(
                    SMS_FALLBACK_BUTTON_ID,
                    AuthRegisterViewConfig.Builder()
                        .setView(smsFallbackButton(smsFallbackText))
                        .setRootViewId(0)
                        .setCustomInterface { _ ->
                            main.post {
                                // SMS fallback settles the promise first with the page kept open,
                                // then closes it 200 ms later. Any earlier queued close is
                                // cancelled, so only one is queued. The runnable checks
                                // authPageOpen and does nothing if the page was already closed.
                                if (pending === promise) {
                                    finish(null, ERROR_SMS_FALLBACK, closeAuthPage = false)
                                    cancelSmsFallbackClose()
                                    val close = Runnable {
                                        smsFallbackClose = null
                                        if (authPageOpen) closeAuthPageInternal()
                                    }
                                    main.postDelayed(close, 200)
                                    smsFallbackClose = close
                                }
                            }
                        }
                        .build(),
                )
                // The protocol checkbox starts unchecked on every request.
                activeHelper.setProtocolChecked(false)
                // Set before the listener and getLoginToken, so results delivered from then on
                // match, and from here the catch blocks settle through finish.
                pending = promise
                // Both success and failure go to handleResult, which decides by result code.
                activeHelper.setAuthListener(object : TokenResultListener {
                    override fun onTokenSuccess(result: String) = handleResult(promise, result)
                    override fun onTokenFailed(result: String) = handleResult(promise, result)
                })
                // Cancel and SMS click codes settle with closeAuthPage=false, so finish marks the
                // page open rather than quitting it. Other codes are ignored. When this request is
                // no longer pending, these codes just close the page.
                activeHelper.setUIClickListener { code, _, _ ->
                    main.post {
                        when (code) {
                            CODE_CANCELLED, CODE_CANCELLED_SHORT, CODE_CANCELLED_ALT -> {
                                if (pending === promise) finish(null, ERROR_CANCELLED, closeAuthPage = false)
                                else closeAuthPageInternal()
                            }
                            CODE_SMS_FALLBACK -> {
                                if (pending === promise) finish(null, ERROR_SMS_FALLBACK, closeAuthPage = false)
                                else closeAuthPageInternal()
                            }
                            else -> Unit
                        }
                    }
                }
                // Fires after 10000 + 5000 = 15000 ms only if page start has not removed it and
                // this request is still pending; finish then closes the page.
                val timeout = Runnable { if (pending === promise) finish(null, ERROR_TIMEOUT) }
                main.postDelayed(timeout, LOGIN_TOKEN_TIMEOUT_MS + LAUNCH_TIMEOUT_MARGIN_MS)
                launchTimeout = timeout
                // Registered before launch so the protocol web page is caught on its first resume.
                prepareProtocolPageSafeArea()
                activeHelper.getLoginToken(activity, LOGIN_TOKEN_TIMEOUT_MS)
            } catch (error: Exception) {
                Log.e(TAG, "request_token_failed type=${error.javaClass.simpleName}")
                // Once pending is set, finish also clears the watchdog and the lifecycle callback;
                // before that, the failure can only be in configuration.
                if (pending === promise) finish(null, ERROR_FAILED) else promise.reject(ERROR_CONFIG, "Invalid number auth UI configuration")
            } catch (error: LinkageError) {
                Log.e(TAG, "request_token_failed type=${error.javaClass.simpleName}")
                if (pending === promise) finish(null, ERROR_UNAVAILABLE) else promise.reject(ERROR_UNAVAILABLE, "Number auth unavailable")
            }
        }
    }

    /**
     * Resolves true as soon as the 5000 ms accelerate call is issued, not when it completes; its
     * results are ignored. Never rejects.
     */
    override fun prefetch(promise: Promise) {
        main.post {
            val activeHelper = helper
            if (invalidated || activeHelper == null) { promise.resolve(false); return@post }
            try {
                activeHelper.accelerateLoginPage(5000, object : PreLoginResultListener {
                    override fun onTokenSuccess(result: String) = Unit
                    override fun onTokenFailed(result: String, message: String) = Unit
                })
                promise.resolve(true)
            } catch (error: Exception) {
                Log.w(TAG, "prefetch_failed type=${error.javaClass.simpleName}")
                promise.resolve(false)
            } catch (error: LinkageError) {
                Log.w(TAG, "prefetch_failed type=${error.javaClass.simpleName}")
                promise.resolve(false)
            }
        }
    }

    /**
     * Reposted to the main thread and dropped if the promise is no longer pending. Parse failures
     * settle as ERROR_FAILED and close the page.
     */
    private fun handleResult(promise: Promise, raw: String) {
        main.post {
            if (pending !== promise) return@post
            try {
                val result = TokenRet.fromJson(raw)
                when (result.code) {
                    CODE_TOKEN_SUCCESS -> {
                        Log.i(TAG, "token_result=success")
                        val token = result.token
                        // Accepts a non-blank token of at most 16384 characters. On success the
                        // page stays open, so the caller must close it.
                        if (token.isNullOrBlank() || token.length > 16384) finish(null, ERROR_FAILED) else finish(token, closeAuthPage = false)
                    }
                    // Page start does not settle the request. It marks the page open and stops the
                    // watchdog, leaving later results, clicks, cancel or destroy to settle it.
                    CODE_AUTH_PAGE_STARTED -> {
                        Log.i(TAG, "auth_page_started")
                        authPageOpen = true
                        launchTimeout?.let(main::removeCallbacks)
                        launchTimeout = null
                    }
                    // Cancellation codes close the page here, while the SMS code leaves it open
                    // for the caller.
                    CODE_CANCELLED, CODE_CANCELLED_SHORT, CODE_CANCELLED_ALT -> finish(null, ERROR_CANCELLED)
                    CODE_SMS_FALLBACK -> finish(null, ERROR_SMS_FALLBACK, closeAuthPage = false)
                    else -> {
                        // Only an exact six-digit code is passed through: "123456" becomes
                        // "ONE_TAP_SDK_123456", while null or "12ab" gives ONE_TAP_FAILED.
                        val sdkCode = result.code?.takeIf { it.matches(Regex("[0-9]{6}")) }
                        Log.e(TAG, "token_result=${sdkCode ?: "unknown"}")
                        finish(null, if (sdkCode != null) "ONE_TAP_SDK_$sdkCode" else ERROR_FAILED)
                    }
                }
            } catch (error: Exception) {
                finish(null, ERROR_FAILED)
            }
        }
    }

    /**
     * Rejects input over 16384 characters. Every field goes through textOf, urlOf or colorOf, so
     * any missing, blank, overlong or malformed value throws and the caller maps it to
     * ERROR_CONFIG.
     */
    private fun authUiConfig(raw: String): AuthUIConfig {
        require(raw.length <= 16384)
        val json = JSONObject(raw)
        val button = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(0xFF52E9E4.toInt(), 0xFF6BBCF8.toInt(), 0xFF9A87FF.toInt()),
        ).apply {
            // The offsets place the middle colour at 58% of the width instead of spacing the three
            // colours evenly.
            setColors(intArrayOf(0xFF52E9E4.toInt(), 0xFF6BBCF8.toInt(), 0xFF9A87FF.toInt()), floatArrayOf(0f, 0.58f, 1f))
            // 12 dp converted to pixels; at density 3 this is 36 px.
            cornerRadius = reactApplicationContext.resources.displayMetrics.density * 12
        }
        val density = reactApplicationContext.resources.displayMetrics.density
        val dialogBackground = 0xFF0A2143.toInt()
        val screenWidthDp = reactApplicationContext.resources.configuration.screenWidthDp
        // Screen width minus 40 dp, clamped to 280–360 dp: 411 gives 360, 360 gives 320, 300 gives
        // 280.
        val dialogWidth = (screenWidthDp - 40).coerceAtMost(360).coerceAtLeast(280)
        val dialogButton = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(0xFF52E9E4.toInt(), 0xFF6BBCF8.toInt(), 0xFF9A87FF.toInt()),
        ).apply {
            setColors(intArrayOf(0xFF52E9E4.toInt(), 0xFF6BBCF8.toInt(), 0xFF9A87FF.toInt()), floatArrayOf(0f, 0.58f, 1f))
            cornerRadius = density * 14
        }
        // The backgroundColor key colours the nav bar, status bar, web page bars, bottom nav and
        // page background alike. The privacy alert button is 48 dp narrower than the dialog,
        // matching its 24 dp content margins.
        return AuthUIConfig.Builder()
            .setNavText("").setNavColor(colorOf(json, "backgroundColor")).setNavTextColor(colorOf(json, "textColor"))
            .setNavReturnHidden(true).setStatusBarColor(colorOf(json, "backgroundColor"))
            .setWebViewStatusBarColor(colorOf(json, "backgroundColor")).setWebNavColor(colorOf(json, "backgroundColor")).setWebNavTextColor(colorOf(json, "textColor")).setWebNavTextSizeDp(18).setBottomNavColor(colorOf(json, "backgroundColor")).setLightColor(false)

            .setLogoHidden(false).setLogoImgPath("one_tap_logo_rounded").setLogoWidth(90)
            .setLogoHeight(90).setLogoScaleType(ImageView.ScaleType.FIT_CENTER)
            .setPageBackgroundDrawable(ColorDrawable(colorOf(json, "backgroundColor")))
            .setNumberColor(colorOf(json, "textColor")).setSloganText(textOf(json, "slogan")).setSloganOffsetY(166)
            .setLogBtnText(textOf(json, "loginButtonText")).setLogBtnToastHidden(true)
            .setLogBtnTextColor(0xFF061A35.toInt()).setLogBtnBackgroundDrawable(button)
            .setLogBtnHeight(48).setLogBtnMarginLeftAndRight(24)
            .setSloganTextColor(colorOf(json, "privacyTextColor"))
            .setSwitchAccHidden(true)
            .setSwitchAccText(textOf(json, "smsFallbackText"))
            .setSwitchAccTextColor(0xFFFFFFFF.toInt())
            .setAppPrivacyOne(textOf(json, "termsTitle"), urlOf(json, "termsUrl"))
            .setAppPrivacyTwo(textOf(json, "privacyTitle"), urlOf(json, "privacyUrl"))
            .setAppPrivacyColor(colorOf(json, "privacyTextColor"), colorOf(json, "privacyLinkColor"))
            .setPrivacyOperatorColor(colorOf(json, "privacyLinkColor"))
            .setPrivacyBefore("我已阅读并同意").setVendorPrivacyPrefix("《").setVendorPrivacySuffix("》")
            .setPrivacyState(false).setCheckboxHidden(false)
            .setPrivacyAlertIsNeedShow(true).setPrivacyAlertIsNeedAutoLogin(true)
            .setPrivacyAlertAlignment(Gravity.CENTER)
            .setPrivacyAlertWidth(dialogWidth).setPrivacyAlertHeight(200).setPrivacyAlertCornerRadiusArray(intArrayOf(20, 20, 20, 20))
            .setPrivacyAlertBackgroundColor(dialogBackground).setPrivacyAlertTitleBackgroundColor(dialogBackground).setPrivacyAlertContentBackgroundColor(dialogBackground).setPrivacyAlertMaskColor(0xFF030B1C.toInt()).setPrivacyAlertMaskAlpha(0.96f)
            .setPrivacyAlertTitleContent("请阅读并同意以下条款").setPrivacyAlertTitleTextSize(18).setPrivacyAlertTitleColor(0xFFF3F8FD.toInt()).setPrivacyAlertTitleAlignment(Gravity.CENTER)
            .setPrivacyAlertContentTextSize(14).setPrivacyAlertContentBaseColor(0xFFA9BFD8.toInt()).setPrivacyAlertContentColor(0xFF67DFDE.toInt()).setPrivacyAlertOneColor(0xFF67DFDE.toInt()).setPrivacyAlertTwoColor(0xFF67DFDE.toInt()).setPrivacyAlertThreeColor(0xFF67DFDE.toInt()).setPrivacyAlertOperatorColor(0xFF67DFDE.toInt()).setPrivacyAlertContentHorizontalMargin(24).setPrivacyAlertContentVerticalMargin(18)
            .setPrivacyAlertBtnContent("同意并继续").setPrivacyAlertBtnGrivaty(intArrayOf(RelativeLayout.CENTER_HORIZONTAL)).setPrivacyAlertBtnOffsetY(134).setPrivacyAlertBtnWidth(dialogWidth - 48).setPrivacyAlertBtnHeigth(48).setPrivacyAlertBtnTextSize(16).setPrivacyAlertBtnTextColor(0xFF061A35.toInt()).setPrivacyAlertBtnBackgroundImgDrawable(dialogButton)
            .setPrivacyAlertCloseImagDrawable(privacyAlertCloseIcon())
            .setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            .create()
    }
    /**
     * Throws a JSONException when the key is missing, and an IllegalArgumentException when the
     * value is blank or longer than 300 characters.
     */
    private fun textOf(json: JSONObject, key: String) = json.getString(key).also { require(it.isNotBlank() && it.length <= 300) }
    private fun urlOf(json: JSONObject, key: String): String { val value = textOf(json, key); val uri = Uri.parse(value); require(uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null); return value }
    /**
     * Color.parseColor accepts #RRGGBB, #AARRGGBB or a named colour and throws
     * IllegalArgumentException otherwise.
     */
    private fun colorOf(json: JSONObject, key: String): Int = Color.parseColor(textOf(json, key))
    /**
     * Draws an X on a 24 dp square with arms inset 7 dp. At density 3 the bitmap is 72 px and both
     * lines run between 21 and 51 px.
     */
    private fun privacyAlertCloseIcon(): BitmapDrawable {
        val density = reactApplicationContext.resources.displayMetrics.density
        val size = (24 * density).toInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val inset = 7 * density
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF829FBB.toInt()
            strokeWidth = 2 * density
            strokeCap = Paint.Cap.ROUND
        }
        canvas.drawLine(inset, inset, size - inset, size - inset, paint)
        canvas.drawLine(size - inset, inset, inset, size - inset, paint)
        return BitmapDrawable(reactApplicationContext.resources, bitmap)
    }

    /**
     * Returns silently if the application context is not an Application. The callback matches the
     * SDK's protocol web activity by class name on every resume until it is removed by finish or
     * invalidate.
     */
    private fun prepareProtocolPageSafeArea() {
        val application = reactApplicationContext.applicationContext as? Application ?: return
        protocolPageLayoutCallback?.let(application::unregisterActivityLifecycleCallbacks)
        val callback = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                if (activity.javaClass.name != "com.mobile.auth.gatewayauth.activity.AuthWebVeiwActivity") return
                // Lets the content draw under the status bar, so the inset listener below decides
                // the top spacing.
                activity.window.let { window ->
                    WindowCompat.setDecorFitsSystemWindows(window, false)
                }
                activity.findViewById<View>(android.R.id.content)?.let { root ->
                    ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
                        val statusBarInset = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
                        // Keep the protocol page content below the status bar.
                        if (view.paddingTop < statusBarInset) {
                            view.setPadding(view.paddingLeft, statusBarInset, view.paddingRight, view.paddingBottom)
                        }
                        // Status-bar insets are consumed after padding so children do not add the
                        // same space again.
                        WindowInsetsCompat.Builder(insets)
                            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.NONE)
                            .build()
                    }
                    // Forces an inset pass now, so the padding applies on this resume instead of
                    // waiting for the next layout change.
                    ViewCompat.requestApplyInsets(root)
                }
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        }
        protocolPageLayoutCallback = callback
        application.registerActivityLifecycleCallbacks(callback)
    }

    /**
     * Called from finish and invalidate; a no-op when nothing is registered.
     */
    private fun removeProtocolPageSafeAreaCallback() {
        val application = reactApplicationContext.applicationContext as? Application ?: return
        protocolPageLayoutCallback?.let(application::unregisterActivityLifecycleCallbacks)
        protocolPageLayoutCallback = null
    }

    /**
     * A 42 dp rounded × inside a full-size frame, aligned end and vertically centred with a 28 dp
     * end margin; at density 2 it is 84 px with a 56 px margin.
     */
    private fun closeButton(): FrameLayout {
        val density = reactApplicationContext.resources.displayMetrics.density
        return TextView(reactApplicationContext).apply {
            text = "×"
            textSize = 28f
            gravity = Gravity.CENTER
            setTextColor(0xFF829FBB.toInt())
            background = GradientDrawable().apply { setColor(0xFF0C284B.toInt()); cornerRadius = 14 * density }
        }.let { close ->
            FrameLayout(reactApplicationContext).apply {
                val size = (42 * density).toInt()
                addView(
                    close,
                    FrameLayout.LayoutParams(size, size, Gravity.END or Gravity.CENTER_VERTICAL)
                        .apply { marginEnd = (28 * density).toInt() },
                )
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
            }
        }
    }

    /**
     * Horizontally centred 350 dp below the top of the root it is added to, root 0 in
     * requestToken.
     */
    private fun smsFallbackButton(label: String): TextView {
        val density = reactApplicationContext.resources.displayMetrics.density
        return TextView(reactApplicationContext).apply {
            text = label
            setTextColor(0xFFFFFFFF.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
            gravity = Gravity.CENTER
            isClickable = true
            isFocusable = true
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                topMargin = (350 * density).toInt()
            }
        }
    }
    /**
     * The first call takes pending and clears it, so later calls return at once. Cleanup runs
     * before the promise settles, and SDK exceptions are swallowed so the promise always settles.
     * A null token rejects with errorCode, or ERROR_FAILED when that is null.
     */
    private fun finish(
        token: String?,
        errorCode: String? = null,
        closeAuthPage: Boolean = true,
    ) {
        val promise = pending ?: return
        pending = null
        removeProtocolPageSafeAreaCallback()
        launchTimeout?.let(main::removeCallbacks)
        launchTimeout = null
        try {
            helper?.setAuthListener(null)
            // Leaving the page open sets authPageOpen, which blocks further requests until the
            // page is closed.
            if (closeAuthPage) closeAuthPageInternal() else authPageOpen = true
        } catch (_: Exception) {
        }
        if (token == null) promise.reject(errorCode ?: ERROR_FAILED, "Number auth did not complete")
        else promise.resolve(token)
    }

    /**
     * Can be called repeatedly. The flag is cleared before the SDK calls, so a throw inside them
     * still unblocks later requests.
     */
    private fun closeAuthPageInternal() {
        cancelSmsFallbackClose()
        authPageOpen = false
        try { helper?.setAuthListener(null); helper?.setUIClickListener(null); helper?.hideLoginLoading(); helper?.quitLoginPage() } catch (_: Exception) {}
    }
    private fun cancelSmsFallbackClose() { smsFallbackClose?.let(main::removeCallbacks); smsFallbackClose = null }
    /**
     * Closes the page whether or not a request is pending and always resolves null; a pending
     * promise stays unsettled.
     */
    override fun closeAuthPage(promise: Promise) { main.post { closeAuthPageInternal(); promise.resolve(null) } }
    /**
     * Rejects any pending request as cancelled, otherwise just closes the page, and resolves null
     * either way.
     */
    override fun cancel(promise: Promise) { main.post { if (pending != null) finish(null, ERROR_CANCELLED) else closeAuthPageInternal(); promise.resolve(null) } }
    override fun onHostResume() = Unit
    override fun onHostPause() = Unit
    override fun onHostDestroy() { main.post { if (pending != null) finish(null, ERROR_CANCELLED) else closeAuthPageInternal() } }
    /**
     * The listener is removed at once and the rest is posted. invalidated is set before settling,
     * so nothing can reinitialise, and the helper is then dropped.
     */
    override fun invalidate() { reactApplicationContext.removeLifecycleEventListener(this); main.post { invalidated = true; removeProtocolPageSafeAreaCallback(); if (pending != null) finish(null, ERROR_CANCELLED) else closeAuthPageInternal(); helper = null }; super.invalidate() }

    companion object {
        const val NAME = "OneTapModule"
        private const val TAG = "XfxOneTap"
        /**
         * Must be non-blank, or initialize resolves false.
         */
        private const val ONE_TAP_ALI_AUTH_SCHEME = "31ym81DHM1hAGssRgyak9turkJZiv83wgJ4wSvUEBFepu3cZPODaVwoWH65pBerUV7U8N9DJ0IOTYV5iqPR0h6CymhuyB52qV6pgMITNVkkagJ6zER0pwB+suJBGceFq5S3BDB0kyU7go/PlvPY/2XSnMOo1i3XLGLI/iLGuqh7PvpHkDad1rW91TF5LWkCzeHVVO50yGjcMlghBMI212T0fqxIjWFEw01noAuV3fmdeqR6xY1NWiOUYKMwg4mcTMfGac95bZM25IcEKmdL/MyWpEYLL+MVhTw/HnNsEMuwIYEgK47Q5wP=="
        /**
         * Passed to getLoginToken and added to the margin to give the 15000 ms watchdog.
         */
        private const val LOGIN_TOKEN_TIMEOUT_MS = 10000
        private const val LAUNCH_TIMEOUT_MARGIN_MS = 5000L
        /**
         * IDs under which the custom close and SMS views are registered with the SDK.
         */
        private const val CLOSE_BUTTON_ID = "xfx_one_tap_close"
        private const val SMS_FALLBACK_BUTTON_ID = "xfx_one_tap_sms_fallback"
        /**
         * Compared as strings with TokenRet.code and with UI click codes.
         */
        private const val CODE_TOKEN_SUCCESS = "600000"
        private const val CODE_AUTH_PAGE_STARTED = "600001"
        private const val CODE_CANCELLED = "700000"
        private const val CODE_CANCELLED_SHORT = "700010"
        private const val CODE_CANCELLED_ALT = "700011"
        private const val CODE_SMS_FALLBACK = "700001"
        /**
         * Rejection codes sent to JS; unknown six-digit SDK codes are sent with the ONE_TAP_SDK_
         * prefix instead.
         */
        private const val ERROR_CONFIG = "ONE_TAP_CONFIG_INVALID"
        private const val ERROR_UNAVAILABLE = "ONE_TAP_UNAVAILABLE"
        private const val ERROR_TIMEOUT = "ONE_TAP_TIMEOUT"
        private const val ERROR_CANCELLED = "ONE_TAP_CANCELLED"
        private const val ERROR_SMS_FALLBACK = "ONE_TAP_SMS_FALLBACK"
        private const val ERROR_FAILED = "ONE_TAP_FAILED"
    }
}
