/*
 * Builds the shared parameter rows that go with Android API requests and signs each request.
 * configureIdentity stores the identity values and a consent flag in private preferences, then
 * clears the cached static rows. staticParams assembles the device, app and identity rows once and
 * caches them. params and androidParams add per-call values on top of those rows: a skew-adjusted
 * timestamp, the network type, the IPv6 value and an optional token. sign hashes a key-sorted JSON
 * form of head without sig plus data, then takes an HMAC over the path and that hash.
 */
package com.milaria.accel.app.api

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import android.webkit.WebSettings
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Android 客户端上报公共参数与请求签名。
 */
object ClientParams {

    private fun identity(context: Context): SharedPreferences =
        context.getSharedPreferences("xfx.api.identity", Context.MODE_PRIVATE)

    /**
     * commit writes synchronously and returns whether it succeeded, so check throws
     * IllegalStateException on a failed write before the cache is touched.
     */
    fun configureIdentity(context: Context, did: String, oaid: String, aid: String) {
        val saved = identity(context).edit()
            .putString("did", did)
            .putString("oaid", oaid)
            .putString("aid", aid)
            .putBoolean("accepted", true)
            .commit()
        check(saved)
        // Clearing the cache makes the next staticParams call reread did, oaid and aid.
        static = null
    }

    /** 只输出静态参数中的明确子集，再加上当前网络类型与 IPv6。 */
    fun androidParams(context: Context): Map<String, String> {
        // Keeps only the nine listed keys from the static rows, then adds net and ip6, which are
        // read fresh on each call.
        return staticParams(context)
            .filter { (key, _) -> key in setOf("api", "rom", "scr", "lang", "tz", "isp", "emu", "root", "ua") }
            .toMap() + mapOf(
                "net" to netType(context),
                "ip6" to Ipv6Probe.cached(context),
            )
    }

    /**
     * Holds null until staticParams first builds the rows; configureIdentity resets it.
     */
    @Volatile private var static: List<Pair<String, String>>? = null
    /**
     * Added to the local clock in params; a local time of 1000 with a skew of -200 yields ts
     * "800".
     */
    @Volatile var clockSkewMs: Long = 0

    /**
     * Identity values that were never stored become empty strings, and device strings are cut to
     * 64 characters (512 for ua).
     */
    private fun staticParams(context: Context): List<Pair<String, String>> {
        static?.let { return it }
        val app = context.applicationContext
        val aid = identity(app).getString("aid", "").orEmpty()
        val dm = Resources.getSystem().displayMetrics
        val pi = app.packageManager.getPackageInfo(app.packageName, 0)
        val vn = pi.versionName
        // getDefaultUserAgent can throw, so a failure yields an empty ua instead of aborting the
        // build.
        val ua = runCatching { WebSettings.getDefaultUserAgent(app) }.getOrDefault("")
        val tm = app.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val operator = tm?.networkOperatorName.orEmpty()
        val staticRows = listOf(
            "os" to "android",
            "ch" to "xfxacc",
            "chg" to "xfxacc",
            "vc" to "200",
            "vn" to (vn ?: ""),
            "apv" to API_VERSION,
            "did" to identity(app).getString("did", "").orEmpty(),
            "oaid" to identity(app).getString("oaid", "").orEmpty(),
            "aid" to aid,
            "model" to Build.MODEL.take(64),
            "brand" to Build.BRAND.take(64),
            "mfr" to Build.MANUFACTURER.take(64),
            "osv" to ("Android " + Build.VERSION.RELEASE),
            "api" to Build.VERSION.SDK_INT.toString(),
            "rom" to romVersion(),
            "scr" to "${dm.widthPixels}x${dm.heightPixels}@${dm.densityDpi}",
            "lang" to Locale.getDefault().toLanguageTag(),
            "tz" to TimeZone.getDefault().id,
            "isp" to operator.take(64),
            "emu" to if (isEmulator()) "1" else "0",
            "root" to if (isRooted()) "1" else "0",
            "ua" to ua.take(512),
        )
        static = staticRows
        return staticRows
    }

    fun params(context: Context, loginToken: String? = null): List<Pair<String, String>> {
        // Throws IllegalStateException("AGREEMENT_REQUIRED") until configureIdentity has set
        // accepted.
        check(identity(context).getBoolean("accepted", false)) { "AGREEMENT_REQUIRED" }
        // Copies the list, so the added rows never reach the cached static list.
        val rows = staticParams(context).toMutableList()
        val ts = System.currentTimeMillis() + clockSkewMs
        rows.add("ts" to ts.toString())
        rows.add("client" to "rn-app")
        rows.add("net" to netType(context))
        rows.add("ip6" to Ipv6Probe.cached(context))
        if (loginToken != null) rows.add("tk" to loginToken)
        return rows
    }

    /**
     * 请求签名。
     *   sig = HMAC-SHA256(secret, `POST\n<path>\n\n<sha256(canonical)>`)
     * canonical = stableJson({head: headNoSig, data})，按 key 字典序输出、无空格。
     */
    fun sign(path: String, head: JSONObject, data: JSONObject): String {
        // Parsing a copy keeps the caller's head intact while sig is left out of the signed
        // content.
        val headNoSig = JSONObject(head.toString()).apply { remove("sig") }
        val canonicalObj = JSONObject().put("head", headNoSig).put("data", data)
        val canonical = stableJson(canonicalObj)
        val bodySha = MessageDigest.getInstance("SHA-256")
            .digest(canonical.toByteArray())
            .joinToString("") { "%02x".format(it) }
        // There is an empty line between path and hash, so "/v1/x" gives "POST\n/v1/x\n\n"
        // followed by 64 hex characters.
        val payload = "POST\n$path\n\n$bodySha"
        val mac = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec("YOUR_HMAC_SECRET".toByteArray(), "HmacSHA256"))
        }
        // Produces 64 lowercase hex characters.
        return mac.doFinal(payload.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /**
     * Object keys are sorted at every level while array order is kept, so {"b":1,"a":[true,"x"]}
     * becomes {"a":[true,"x"],"b":1}.
     */
    private fun stableJson(value: Any): String = when (value) {
        is JSONObject -> value.keys().asSequence()
            .toList()
            .sorted()
            .joinToString(",", "{", "}") { k ->
                "${JSONObject.quote(k)}:${stableJson(value.get(k))}"
            }
        is JSONArray -> (0 until value.length())
            .joinToString(",", "[", "]") { stableJson(value.get(it)) }
        // The JSON null sentinel must be matched before the String case so that it prints as a
        // bare null.
        JSONObject.NULL -> "null"
        is String -> JSONObject.quote(value)
        // boolean / number 走 toString；其余类型也走默认
        else -> value.toString()
    }

    private fun netType(context: Context): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return ""
        // No active network or capabilities gives "none", while a missing ConnectivityManager
        // gives "".
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "none"
        // Wifi takes precedence over ethernet, and ethernet over cellular; any cellular link
        // reports "4g".
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "eth"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "4g"
            else -> "none"
        }
    }

    /**
     * Reads system properties through reflection and returns "key=value" for the first non-blank
     * listed key, cut to 64 characters; any reflection failure gives "".
     */
    private fun romVersion(): String {
        return runCatching {
            val cls = Class.forName("android.os.SystemProperties")
            val get = cls.getMethod("get", String::class.java)
            listOf(
                "ro.mi.os.version.name",
                "ro.miui.ui.version.name",
                "ro.build.version.emui",
                "ro.build.version.opporom",
                "ro.vivo.os.version",
            ).firstNotNullOfOrNull { key ->
                (get.invoke(null, key) as? String)?.takeIf { it.isNotBlank() }?.let { "$key=$it" }
            }.orEmpty().take(64)
        }.getOrDefault("")
    }

    /**
     * Any single matching build string marks the device as an emulator.
     */
    private fun isEmulator(): Boolean =
        Build.FINGERPRINT.startsWith("generic") ||
            Build.HARDWARE.contains("goldfish") ||
            Build.HARDWARE.contains("ranchu") ||
            Build.MODEL.contains("Emulator") ||
            Build.PRODUCT.contains("sdk")

    /**
     * True if any of the listed paths exists.
     */
    private fun isRooted(): Boolean {
        return listOf(
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/system/app/Superuser.apk",
        ).any { File(it).exists() }
    }

    /**
     * Sent as the apv row.
     */
    private const val API_VERSION = "2"
}
