/*
 * Lets page JavaScript call native actions by posting a JSON message to jsbCall with method,
 * params and callback_id. The method name selects an action class from a fixed table, and a new
 * instance is executed with the activity, which is held weakly. Action results come back through a
 * JsCallback that wraps them in a JSON envelope and hands the string to ResponseCallback. Each
 * reply's response_id repeats the caller's callback_id so the page can match replies to calls.
 */
package com.ss.android.dypay.webview

import android.app.Activity
import android.util.Log
import android.webkit.JavascriptInterface
import com.ss.android.dypay.webview.actions.CloseCallbackAction
import com.ss.android.dypay.webview.actions.ContinuePayAction
import com.ss.android.dypay.webview.actions.DownloadDouyinAction
import com.ss.android.dypay.webview.actions.GetSettingsAction
import com.ss.android.dypay.webview.actions.OpenAppSchemaAction
import com.ss.android.dypay.webview.actions.ScreenShotAction
import com.ss.android.dypay.webview.actions.SetContainerAction
import com.ss.android.dypay.webview.actions.SetPageReadyAction
import com.ss.android.dypay.webview.actions.ShowNavAction
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

class JsBridge(activity: Activity, private val callback: ResponseCallback) {
    /**
     * Held weakly so the bridge does not keep the activity alive; after collection, actions
     * receive null.
     */
    private val activityRef = WeakReference(activity)
    /**
     * Method names match exactly; any other name gets the unregistered-method failure reply.
     */
    private val handlers: Map<String, Class<out JsAction>> = mapOf(
        "closeCallback" to CloseCallbackAction::class.java,
        "continuePay" to ContinuePayAction::class.java,
        "downloadDouyin" to DownloadDouyinAction::class.java,
        "openAppSchema" to OpenAppSchemaAction::class.java,
        "setContainer" to SetContainerAction::class.java,
        "setScreenShotEnable" to ScreenShotAction::class.java,
        "setPageReady" to SetPageReadyAction::class.java,
        "getSettings" to GetSettingsAction::class.java,
        "showNav" to ShowNavAction::class.java
    )

    /**
     * Example: a callback_id of "7" and onSuccess("ok", 0, null) yield
     * {"code":1,"msg":"success","timestamp":…,"response_id":"7","params":{"code":0,"msg":"ok","data":{}}}.
     */
    fun sendSuccess(code: Int, msg: String, data: JSONObject, responseId: String) {
        val params = JSONObject()
        // Each put has its own try, so one failing field leaves the others in place.
        try {
            params.put("code", code)
        } catch (_: Exception) {}
        try {
            params.put("msg", msg)
        } catch (_: Exception) {}
        try {
            params.put("data", data)
        } catch (_: Exception) {}

        val obj = JSONObject()
        try {
            obj.put("code", 1)
            obj.put("msg", "success")
            obj.put("timestamp", System.currentTimeMillis())
            obj.put("response_id", responseId)
            obj.put("params", params)
        } catch (_: JSONException) {}
        callback.onResponse(obj.toString())
    }

    /**
     * Unlike sendSuccess, result becomes params directly, with no inner code or msg.
     */
    fun sendFailure(errorMsg: String, result: JSONObject, callbackId: String) {
        val obj = JSONObject()
        try {
            obj.put("code", 0)
            obj.put("msg", errorMsg)
            obj.put("timestamp", System.currentTimeMillis())
            obj.put("response_id", callbackId)
            obj.put("params", result)
        } catch (_: JSONException) {}
        callback.onResponse(obj.toString())
    }

    @JavascriptInterface
    fun jsbCall(params: String) {
        try {
            val obj = JSONObject(params)
            // optString yields "" for missing keys, so a missing method reaches the unregistered
            // reply and a missing callback_id gives an empty response_id.
            val method = obj.optString("method")
            val bizParams = obj.optString("params")
            val callbackId = obj.optString("callback_id")
            dispatch(method, bizParams, callbackId)
        } catch (throwable: Throwable) {
            val error = Log.getStackTraceString(throwable)
            sendFailure(error, JSONObject(), "")
        }
    }

    fun dispatch(method: String, params: String, callbackId: String) {
        // Captures callbackId, so actions reply without ever seeing it.
        val jsCallback = object : JsCallback {
            override fun onSuccess(msg: String, code: Int, data: JSONObject?) {
                if (data == null) {
                    sendSuccess(code, msg, JSONObject(), callbackId)
                } else {
                    sendSuccess(code, msg, data, callbackId)
                }
            }

            override fun onFailure(msg: String, code: Int, data: JSONObject?) {
                // Null data is replaced by an empty object before the reply is built.
                if (data == null) {
                    sendSuccess(code, msg, JSONObject(), callbackId)
                } else {
                    sendSuccess(code, msg, data, callbackId)
                }
            }
        }
        // An empty params string becomes an empty object; non-JSON text throws out of dispatch.
        val data = if (params.isEmpty()) JSONObject() else JSONObject(params)
        val clazz = handlers[method]
        var action: JsAction? = null
        if (clazz != null) {
            // Reflection needs a public no-argument constructor, and a fresh action per call keeps
            // actions from sharing state between calls.
            action = clazz.newInstance()
        }
        if (action == null) {
            sendFailure("jsb方法未注册", JSONObject(), callbackId)
        } else {
            action.execute(activityRef.get(), data, jsCallback)
        }
    }
}
