/* Stand-in for the pay SDK's webview types that the repository's webview files use (see DyPay.kt). */
package com.ss.android.dypay.webview

import android.app.Activity
import android.content.Context
import android.webkit.WebView
import org.json.JSONObject

class DyWebView(context: Context) : WebView(context)

abstract class JsAction {
    abstract fun execute(activity: Activity?, params: JSONObject, callback: JsCallback)
}

interface JsCallback {
    fun onSuccess(msg: String, code: Int, data: JSONObject?)
    fun onFailure(msg: String, code: Int, data: JSONObject?)
}

fun interface ResponseCallback {
    fun onResponse(response: String)
}
