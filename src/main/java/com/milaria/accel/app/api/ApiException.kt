package com.milaria.accel.app.api

import java.io.IOException
import org.json.JSONObject

/**
 * A business-level failure: either an HTTP error carrying the API envelope
 * ({code,msg,data}) or a transport/network problem ([code] = [NETWORK]).
 */
class ApiException(
    val code: Int,
    message: String,
    val details: JSONObject? = null,
) : IOException(message) {
    /**
     * Any of these codes means the stored login token can no longer be used.
     */
    val needLogin: Boolean
        get() = code == UNAUTHORIZED || code == BANNED || code == ACCOUNT_DELETED

    companion object {
        const val NETWORK = -1
        const val TS_EXPIRED = 1005
        const val UNAUTHORIZED = 1201
        const val BANNED = 1202
        const val ACCOUNT_DELETED = 1203
        /**
         * VIP_REQUIRED is not part of needLogin, so it does not force a new login.
         */
        const val VIP_REQUIRED = 1301
    }
}
