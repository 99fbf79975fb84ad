package com.ss.android.dypay.webview.actions

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.ss.android.dypay.miniapplog.callback.fail
import com.ss.android.dypay.miniapplog.callback.success
import com.ss.android.dypay.utils.MarketUtils
import com.ss.android.dypay.utils.RomUtils
import com.ss.android.dypay.webview.JsAction
import com.ss.android.dypay.webview.JsCallback
import org.json.JSONObject

class OpenAppSchemaAction : JsAction() {
    override fun execute(activity: Activity?, params: JSONObject, callback: JsCallback) {
        // The bridge passes null once its weakly held activity is gone.
        if (activity == null) {
            callback.fail("context is null")
            return
        }
        var url: String = params.optString("url")
        // Detect MIUI once and cache the result
        if (!RomUtils.miuiChecked) {
            // The MIUI flag is true when the class exists; if the lookup throws, miui keeps its
            // previous value, and marking the check as done stops the lookup from repeating.
            try {
                val miuiClz = Class.forName("miui.os.Build")
                RomUtils.miui = miuiClz.name.isNotEmpty()
            } catch (ignored: Exception) {}
            RomUtils.miuiChecked = true
        }
        if (RomUtils.miui) {
            if (url.startsWith("market://details")) {
                if (MarketUtils.marketUrl.isEmpty()) {
                    // Success is reported regardless of what openMarket achieves.
                    MarketUtils.openMarket(activity, true)
                    callback.success()
                    return
                }
                url = MarketUtils.marketUrl
            }
        }
        openIntent(activity, url, callback)
    }

    /**
     * No new-task flag is needed because an activity starts the intent; if no app handles the URI,
     * the exception's stack trace goes back through fail.
     */
    fun openIntent(activity: Activity, url: String, callback: JsCallback) {
        try {
            val intent = Intent()
            intent.data = android.net.Uri.parse(url)
            intent.action = Intent.ACTION_VIEW
            activity.startActivity(intent)
            callback.success()
        } catch (throwable: Exception) {
            val msg = Log.getStackTraceString(throwable)
            callback.fail(msg)
        }
    }
}
