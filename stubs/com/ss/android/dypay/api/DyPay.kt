/*
 * Stand-in for the pay SDK (com.ss.android.dypay), which no registry serves. The pay app is never
 * installed here, so isDypayAppUsable is false and pay reports [RESULT_NOT_INSTALLED], never paid,
 * through its callback. [answer] decides that code; only tests change it.
 */
package com.ss.android.dypay.api

import android.app.Activity
import android.content.Context

fun interface IDyPayResultCallback {
    fun onResult(result: MutableMap<String, String>)
}

class DyPay(activity: Activity) {
    fun pay(params: Map<String, String>, callback: IDyPayResultCallback, showLoading: Boolean) {
        callback.onResult(mutableMapOf("resultCode" to answer(params)))
    }

    companion object {
        const val RESULT_NOT_INSTALLED = "4"
        @JvmStatic
        var answer: (Map<String, String>) -> String = { RESULT_NOT_INSTALLED }

        @JvmStatic
        fun isDypayAppUsable(context: Context): Boolean = false
    }
}
