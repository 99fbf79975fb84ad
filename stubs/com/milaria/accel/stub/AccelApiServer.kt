/*
 * Stand-in for the acceleration API that ApiClient calls: a small working HTTP server on 127.0.0.1,
 * built on the JDK's HTTP server. It keeps codes, accounts, login tokens and grants in memory and
 * checks every request as the real API does: head.sig by ClientParams.sign's scheme and secret, and
 * head.ts within five minutes of its clock (else 1005 with data.serverTime). It sends no SMS: the code
 * for a mobile is handed to whoever runs it through [codeFor]. Accounts start without a membership;
 * [grantMembership] is for tests alone. /v1/accel/connect answers its whole envelope encrypted with
 * PayloadCrypto (purpose api-response:/v1/accel/connect).
 */
package com.milaria.accel.stub

import com.milaria.accel.app.api.ClientParams
import com.milaria.accel.app.api.PayloadCrypto
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class AccelApiServer(
  /** Entry nodes handed out by connect, as host, port, sni. */
  private val nodes: List<Triple<String, Int, String>> = listOf(
    Triple("127.0.0.1", 8443, "relay-1.accel.test"),
    Triple("127.0.0.1", 8444, "relay-2.accel.test"),
  ),
) {
  private class Failure(val status: Int, val code: Int, msg: String, val data: JSONObject? = null) : Exception(msg)

  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  private val crypto = PayloadCrypto("PAYLOAD_KEY_PLACEHOLDER")
  private val random = SecureRandom()
  private val codes = ConcurrentHashMap<String, String>()
  private val tokens = ConcurrentHashMap<String, String>()
  private val memberUntil = ConcurrentHashMap<String, Long>()
  private val grants = ConcurrentHashMap<String, String>()
  private val regions = listOf("auto" to "自动", "hk" to "香港", "jp" to "日本", "us" to "美国")

  /** Added to this server's clock, to play a server whose time differs from the client's. */
  @Volatile var clockOffsetMs = 0L
  /** Every request's head, in order of arrival. */
  val heads = CopyOnWriteArrayList<JSONObject>()

  val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

  fun start() = apply {
    server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
    server.start()
  }

  fun stop() = server.stop(0)

  /** The login code last sent to [mobile], as an SMS would tell its owner. */
  fun codeFor(mobile: String): String? = codes[mobile]

  /** Grants [mobile] a membership until [untilSec] (seconds). */
  fun grantMembership(mobile: String, untilSec: Long) { memberUntil[mobile] = untilSec }

  fun isGranted(connectToken: String) = grants.containsKey(connectToken)

  private fun now() = System.currentTimeMillis() + clockOffsetMs

  private fun handle(exchange: HttpExchange) {
    val path = exchange.requestURI.path
    var status = 200
    val envelope = try {
      val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
      val head = body.getJSONObject("head")
      val data = body.getJSONObject("data")
      heads += head
      if (exchange.requestMethod != "POST" || head.optString("sig") != ClientParams.sign(path, head, data)) {
        throw Failure(401, 1002, "签名错误")
      }
      if (Math.abs(head.optLong("ts") - now()) > 5 * 60_000L) {
        throw Failure(200, 1005, "时间戳过期", JSONObject().put("serverTime", now()))
      }
      JSONObject().put("code", 0).put("msg", "ok").put("data", route(path, head.optString("tk"), data))
    } catch (f: Failure) {
      status = f.status
      JSONObject().put("code", f.code).put("msg", f.message).put("data", f.data ?: JSONObject())
    } catch (e: Exception) {
      status = 400
      JSONObject().put("code", 1000).put("msg", "请求格式错误")
    }
    val out = if (path == CONNECT) crypto.encryptJson(envelope, "api-response:$CONNECT") else envelope
    val bytes = out.toString().toByteArray(Charsets.UTF_8)
    exchange.responseHeaders.set("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }

  private fun route(path: String, token: String, data: JSONObject): JSONObject = when (path) {
    "/v1/auth/code" -> {
      val mobile = data.getString("mobile")
      if (!MOBILE.matches(mobile)) throw Failure(400, 1101, "手机号无效")
      codes[mobile] = "%06d".format(random.nextInt(1_000_000))
      JSONObject()
    }
    "/v1/auth/login" -> {
      val mobile = data.getString("mobile")
      if (codes[mobile] == null || codes[mobile] != data.getString("code")) throw Failure(400, 1102, "验证码错误")
      codes.remove(mobile)
      val issued = hex(32)
      tokens[issued] = mobile
      JSONObject().put("token", issued)
    }
    "/v1/me" -> account(token).let { mobile ->
      JSONObject().put("mobile", mobile).put("vipExpireAt", memberUntil[mobile] ?: 0L)
    }
    "/v1/auth/logout" -> { account(token); tokens.remove(token); JSONObject() }
    "/v1/accel/modes" -> {
      account(token)
      val modes = JSONArray().put(JSONObject().put("code", "smart").put("name", "智能"))
        .put(JSONObject().put("code", "global").put("name", "全局"))
      JSONObject().put("modes", modes).put("default", "smart")
    }
    "/v1/exits" -> JSONObject().put("list", JSONArray(regions.map(::region))).put("default", region(regions[0]))
    CONNECT -> connect(account(token), data)
    else -> throw Failure(404, 1004, "接口不存在")
  }

  private fun connect(mobile: String, data: JSONObject): JSONObject {
    val until = memberUntil[mobile] ?: 0L
    if (until <= now() / 1000) throw Failure(403, 1301, "需要会员")
    val mode = data.getString("mode")
    if (mode != "smart" && mode != "global") throw Failure(400, 1302, "加速模式无效")
    val exit = regions.firstOrNull { it.first == data.optString("exit") } ?: regions[0]
    val connectToken = hex(24)
    grants[connectToken] = mobile
    return JSONObject()
      .put("connectToken", connectToken)
      .put("expiresAt", now() / 1000 + 3600)
      .put("vipExpireAt", until)
      .put("mode", mode)
      .put("nodes", JSONArray(nodes.map { (host, port, sni) -> JSONObject().put("host", host).put("port", port).put("sni", sni) }))
      .put("idle", JSONObject().put("timeoutSec", 600).put("bytes", 0))
      .put("exits", JSONObject().put("domestic", region("cn" to "中国")).put("overseas", region(exit)))
  }

  private fun account(token: String): String = tokens[token] ?: throw Failure(401, 1201, "登录已失效")

  private fun region(r: Pair<String, String>) = JSONObject().put("code", r.first).put("name", r.second)

  private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

  private companion object {
    const val CONNECT = "/v1/accel/connect"
    val MOBILE = Regex("1[0-9]{10}")
  }
}
