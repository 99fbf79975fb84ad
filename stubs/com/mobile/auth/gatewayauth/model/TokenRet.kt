/* Stand-in for the number sign-in SDK's token result (see PhoneNumberAuthHelper.kt). */
package com.mobile.auth.gatewayauth.model

import org.json.JSONObject

class TokenRet(val code: String?, val msg: String?, val token: String?) {
    companion object {
        @JvmStatic
        fun fromJson(json: String): TokenRet = JSONObject(json).let {
            TokenRet(it.optString("code").ifEmpty { null }, it.optString("msg"), it.optString("token").ifEmpty { null })
        }
    }
}
