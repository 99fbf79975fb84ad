/* Stand-in for the pay SDK's callback helpers (see DyPay.kt). */
package com.ss.android.dypay.miniapplog.callback

import com.ss.android.dypay.webview.JsCallback
import org.json.JSONObject

fun JsCallback.success(data: JSONObject? = null) = onSuccess("success", 0, data)

fun JsCallback.fail(msg: String) = onFailure(msg, -1, null)
