/*
 * Stand-in for the number sign-in service SDK (com.mobile.auth.gatewayauth), which no registry
 * serves: only the members that OneTapModule calls. No operator is asked for a number here:
 * getLoginToken reports the auth page as started (600001) through the listener set by
 * setAuthListener, and the page stays open until quitLoginPage. Whoever plays the SDK (a test)
 * delivers a token result through [listener].
 */
package com.mobile.auth.gatewayauth

import android.app.Activity
import android.content.Context
import android.view.View
import org.json.JSONObject

interface TokenResultListener {
    fun onTokenSuccess(result: String)
    fun onTokenFailed(result: String)
}

interface PreLoginResultListener {
    fun onTokenSuccess(result: String)
    fun onTokenFailed(result: String, message: String)
}

fun interface AuthUIControlClickListener {
    fun onClick(code: String, context: Context?, json: String?)
}

fun interface CustomInterface {
    fun onClick(context: Context?)
}

class AuthRegisterViewConfig private constructor(val view: View?, val rootViewId: Int, val customInterface: CustomInterface?) {
    class Builder {
        private var view: View? = null
        private var rootViewId = 0
        private var customInterface: CustomInterface? = null
        fun setView(view: View) = apply { this.view = view }
        fun setRootViewId(id: Int) = apply { rootViewId = id }
        fun setCustomInterface(callback: CustomInterface) = apply { customInterface = callback }
        fun build() = AuthRegisterViewConfig(view, rootViewId, customInterface)
    }
}

/** Nothing is logged or uploaded here. */
class AuthReporter {
    fun setLoggerEnable(enable: Boolean) = Unit
    fun setUploadEnable(enable: Boolean) = Unit
}

class PhoneNumberAuthHelper private constructor(listener: TokenResultListener?) {
    val reporter = AuthReporter()
    val registerViews = LinkedHashMap<String, AuthRegisterViewConfig>()
    var listener: TokenResultListener? = listener
        private set
    var authPageShown = false
        private set

    fun prohibitUseUtdid() = Unit
    fun setAuthSDKInfo(info: String) = Unit
    fun setAuthUIConfig(config: AuthUIConfig) = Unit
    fun removeAuthRegisterViewConfig() = registerViews.clear()
    fun addAuthRegistViewConfig(id: String, config: AuthRegisterViewConfig) { registerViews[id] = config }
    fun setProtocolChecked(checked: Boolean) = Unit
    fun setAuthListener(listener: TokenResultListener?) { this.listener = listener }
    fun setUIClickListener(listener: AuthUIControlClickListener?) = Unit

    fun getLoginToken(activity: Activity, timeoutMs: Int) {
        authPageShown = true
        listener?.onTokenSuccess(JSONObject().put("code", "600001").put("msg", "auth page started").toString())
    }

    /** Nothing is fetched ahead of time here; the result is left to the real service. */
    fun accelerateLoginPage(timeoutMs: Int, listener: PreLoginResultListener) = Unit
    fun hideLoginLoading() = Unit
    fun quitLoginPage() { authPageShown = false }

    companion object {
        private var instance: PhoneNumberAuthHelper? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context, listener: TokenResultListener?): PhoneNumberAuthHelper =
            instance?.also { if (listener != null) it.setAuthListener(listener) }
                ?: PhoneNumberAuthHelper(listener).also { instance = it }
    }
}
