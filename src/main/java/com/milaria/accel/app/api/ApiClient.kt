package com.milaria.accel.app.api

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP client for the acceleration API.
 *
 * <p>Every request is a POST of `{head, data}`, where head carries the client
 * params and a signature over path, head and data. On code 1005 (client clock
 * skewed) the server time is adopted as the skew baseline and the request is
 * retried exactly once.
 */
class ApiClient(
    private val context: Context,
) {
    private val payloadCrypto = PayloadCrypto("PAYLOAD_KEY_PLACEHOLDER")
    // The system property accel.api.base points the client at another server, such as a local stand-in.
    private val base = (System.getProperty("accel.api.base") ?: "https://api.accel.example").trimEnd('/')

    @Throws(ApiException::class)
    fun sendCode(mobile: String) {
        val data = JSONObject().put("mobile", mobile)
        call("/v1/auth/code", data, loginToken = null)
    }

    @Throws(ApiException::class)
    fun login(mobile: String, code: String): String {
        val data = JSONObject()
            .put("mobile", mobile)
            .put("code", code)
            // device description sent with login
            .put("model", "${Build.MANUFACTURER} ${Build.MODEL}".take(64))
            .put("osVersion", "Android ${Build.VERSION.RELEASE}")
        // A success without token throws JSONException.
        return call("/v1/auth/login", data, loginToken = null).getString("token")
    }

    @Throws(ApiException::class)
    fun me(loginToken: String): JSONObject =
        call("/v1/me", JSONObject(), loginToken = loginToken)

    @Throws(ApiException::class)
    fun logout(loginToken: String) {
        call("/v1/auth/logout", JSONObject(), loginToken = loginToken)
    }

    /**
     * Current VPN acceleration mode configuration. An unsupported server list or
     * default is a protocol error; the app never silently replaces it with a
     * locally guessed mode.
     */
    @Throws(ApiException::class)
    fun accelModes(loginToken: String): AccelModeList {
        val data = call("/v1/accel/modes", JSONObject(), loginToken)
        val array = data.optJSONArray("modes") ?: JSONArray()
        val modes = ArrayList<AccelMode>(array.length())
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            val id = item.optString("code")
            // Codes other than smart and global are dropped without error.
            when (id) {
                "smart", "global" -> modes += AccelMode(id, item.optString("name", id))
            }
        }
        // org.json's optString turns a JSON null into the string "null", so that is treated as
        // absent too.
        val default = data.optString("default").takeIf { it.isNotEmpty() && it != "null" }
        // An empty mode list passes with any default, including null.
        if (modes.isNotEmpty() && default !in modes.map { it.code }) {
            throw ApiException(ApiException.NETWORK, "服务端加速模式配置无效")
        }
        return AccelModeList(modes, default)
    }

    /** Available exit regions and the default one. Sent without a login token. */
    @Throws(ApiException::class)
    fun exits(): ExitList {
        val data = call("/v1/exits", JSONObject(), loginToken = null)
        val array = data.optJSONArray("list") ?: JSONArray()
        val list = ArrayList<ExitRegion>(array.length())
        for (i in 0 until array.length()) {
            region(array.optJSONObject(i))?.let(list::add)
        }
        return ExitList(list, region(data.optJSONObject("default")))
    }

    /**
     * Requests a connect grant for [mode], optionally pinned to the [exit] region.
     * The server must answer with the same mode, otherwise the response is rejected.
     *
     * @param mode "smart" / "global".
     */
    @Throws(ApiException::class)
    fun connect(loginToken: String, exit: String? = null, mode: String = "smart"): ConnectGrant {
        require(mode == "smart" || mode == "global") { "unsupported acceleration mode" }
        val data = JSONObject().put("mode", mode)
        // An empty exit string is sent the same as no exit.
        if (!exit.isNullOrEmpty()) data.put("exit", exit)
        val d = call("/v1/accel/connect", data, loginToken)
        val responseMode = d.optString("mode")
        // A missing mode reads as "" and is rejected here.
        if (responseMode != mode || responseMode !in setOf("smart", "global")) {
            throw ApiException(ApiException.NETWORK, "服务端返回了不匹配的加速模式")
        }
        // A missing nodes, host, port or connectToken throws JSONException rather than
        // ApiException.
        val nodes = d.getJSONArray("nodes")
        val nodeList = ArrayList<EntryNode>(nodes.length())
        for (i in 0 until nodes.length()) {
            val n = nodes.getJSONObject(i)
            nodeList.add(EntryNode(n.getString("host"), n.getInt("port"), n.optString("sni")))
        }
        val idle = d.optJSONObject("idle")
        val exits = d.optJSONObject("exits")
        return ConnectGrant(
            connectToken = d.getString("connectToken"),
            expiresAt = d.getLong("expiresAt"),
            vipExpireAt = d.getLong("vipExpireAt"),
            mode = responseMode,
            nodes = nodeList,
            idleTimeoutSec = idle?.optInt("timeoutSec", 0) ?: 0,
            idleBytes = idle?.optLong("bytes", 0) ?: 0,
            exitDomestic = region(exits?.optJSONObject("domestic")),
            exitOverseas = region(exits?.optJSONObject("overseas")),
        )
    }

    /** Tolerant ExitRegion parse: {code} with optional human-readable {name}. */
    private fun region(o: JSONObject?): ExitRegion? {
        val code = o?.optString("code").orEmpty()
        if (code.isEmpty()) return null
        // o is non-null here, because code is non-empty only when o exists.
        return ExitRegion(code, o!!.optString("name", code))
    }

    private fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            // Redirects are never followed.
            instanceFollowRedirects = false
        }

    private fun call(path: String, data: JSONObject, loginToken: String?, retried: Boolean = false): JSONObject {
        val head = JSONObject()
        ClientParams.params(context, loginToken).forEach { (k, v) -> head.put(k, v) }
        // The signature is computed after every client param is in head and before sig itself is
        // added, so it covers exactly those fields.
        head.put("sig", ClientParams.sign(path, head, data))
        val body = JSONObject().put("head", head).put("data", data).toString()
        val conn = (try {
            open("$base$path").apply {
                requestMethod = "POST"
                connectTimeout = 8_000
                // Payment order creation gets a longer read timeout than the
                // other endpoints.
                readTimeout = if (path == "/v1/payments/orders") 20_000 else 10_000
                setRequestProperty("Content-Type", "application/json")
                doOutput = true
            }
        } catch (e: IOException) {
            throw ApiException(ApiException.NETWORK, "网络错误：${e.message}")
        }).also { conn ->
            try {
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            } catch (e: IOException) {
                conn.disconnect()
                throw ApiException(ApiException.NETWORK, "网络错误：${e.message}")
            }
        }
        try {
            val http = try {
                conn.responseCode
            } catch (e: IOException) {
                throw ApiException(ApiException.NETWORK, "网络错误：${e.message}")
            }
            // Error statuses (4xx/5xx) carry the JSON envelope in the error
            // stream; read it to keep the server's code and message.
            val stream = if (http >= 400) conn.errorStream else conn.inputStream
            // A null error stream leaves text null, which fails JSON parsing and is reported with
            // the HTTP status.
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            // A body that is not JSON is reported with its HTTP status.
            var json = try {
                JSONObject(text ?: "")
            } catch (_: Exception) {
                throw ApiException(ApiException.NETWORK, "响应格式错误（HTTP $http）")
            }
            // The connect endpoint answers with an encrypted payload.
            if (path == "/v1/accel/connect") {
                try {
                    // For this path the code and data are read only from the decrypted object,
                    // never from the outer envelope.
                    json = payloadCrypto.decryptJson(json, "api-response:$path")
                } catch (e: Exception) {
                    throw ApiException(ApiException.NETWORK, "加速授权响应解密失败：${e.message}")
                }
            }
            // An envelope without code yields ApiException.NETWORK.
            val code = json.optInt("code", ApiException.NETWORK)
            // A second 1005 on the retried call skips this branch and is thrown below, as is a
            // 1005 whose serverTime is missing or zero.
            if (code == ApiException.TS_EXPIRED && !retried) {
                // Clock skew: adopt the server time and resend automatically,
                // exactly once.
                val serverTime = json.optJSONObject("data")?.optLong("serverTime", 0L) ?: 0L
                if (serverTime > 0L) {
                    // Skew is server minus local time, e.g. serverTime 1_000_500 with local
                    // 1_000_000 gives +500 ms for the next head.
                    ClientParams.clockSkewMs = serverTime - System.currentTimeMillis()
                    // The nested call runs inside this try, so this connection is disconnected
                    // only after the retry returns or throws.
                    return call(path, data, loginToken, retried = true)
                }
            }
            if (code != 0) {
                throw ApiException(code, json.optString("msg", "请求失败"), json.optJSONObject("data"))
            }
            // A success without data yields an empty object, so callers never receive null.
            return json.optJSONObject("data") ?: JSONObject()
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        /** Device id: ANDROID_ID, or "unknown-device" when unavailable. */
        fun deviceId(context: Context): String =
            Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ANDROID_ID
            ) ?: "unknown-device"
    }
}
