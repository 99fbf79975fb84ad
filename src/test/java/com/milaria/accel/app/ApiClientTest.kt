/*
 * Checks ApiClient end to end against an in-process AccelApiServer for the normal call sequence
 * and the clock-skew retry, and against a one-route HttpServer for the client's own error
 * handling. The client finds its server through the system property "accel.api.base", which each
 * test sets before building an ApiClient and which @After clears. JUnit makes a new instance per
 * test, so every test starts its own AccelApiServer and stops it afterwards. ClientParams holds
 * process-wide state, so its identity and clock skew are reset before every test.
 */
package com.milaria.accel.app

import android.provider.Settings
import com.milaria.accel.app.api.ApiClient
import com.milaria.accel.app.api.ApiException
import com.milaria.accel.app.api.ClientParams
import com.milaria.accel.app.api.PayloadCrypto
import com.milaria.accel.stub.AccelApiServer
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
  private val app = RuntimeEnvironment.getApplication()
  private val server = AccelApiServer().start()
  private var tiny: HttpServer? = null

  /**
   * Runs before each test, so client calls always have a device identity. It also zeroes
   * clockSkewMs so a skew learned in one test cannot shift the timestamps of the next.
   */
  @Before fun identity() {
    ClientParams.configureIdentity(app, "device-0001", "", "")
    ClientParams.clockSkewMs = 0
    System.setProperty("accel.api.base", server.baseUrl)
  }

  @After fun stop() {
    server.stop()
    tiny?.stop(0)
    System.clearProperty("accel.api.base")
  }

  private fun fails(block: () -> Unit) = assertThrows(ApiException::class.java, block)

  @Test
  fun everyCallWorksAgainstTheApi() {
    val client = ApiClient(app)
    client.sendCode("13800000000")
    val token = client.login("13800000000", server.codeFor("13800000000")!!)
    assertEquals("13800000000", client.me(token).getString("mobile"))
    val modes = client.accelModes(token)
    assertEquals(listOf("smart", "global"), modes.modes.map { it.code })
    assertEquals("smart", modes.default)
    val exits = client.exits()
    assertEquals("auto", exits.default?.code)
    assertTrue(exits.list.any { it.code == "jp" })

    // Without membership, connect is refused with VIP_REQUIRED. Granting membership until now plus
    // 86,400 seconds (one day) lets the same call succeed and yield two nodes and a connect token
    // that the server has recorded.
    assertEquals(ApiException.VIP_REQUIRED, fails { client.connect(token, "jp", "global") }.code)
    server.grantMembership("13800000000", System.currentTimeMillis() / 1000 + 86_400)
    val grant = client.connect(token, "jp", "global")
    assertEquals("global", grant.mode)
    assertEquals("jp", grant.exitOverseas?.code)
    assertEquals(2, grant.nodes.size)
    assertTrue(server.isGranted(grant.connectToken))

    client.logout(token)
    // Once the token is logged out, the server refuses it and the exception carries needLogin.
    assertTrue(fails { client.me(token) }.needLogin)
    // deviceId takes the ANDROID_ID from Settings.Secure, so writing that setting changes the
    // value it returns.
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "android-id-1")
    assertEquals("android-id-1", ApiClient.deviceId(app))
  }

  @Test
  fun aSkewedClockIsRetriedOnceWithTheServerTime() {
    // The server runs one hour ahead, so exits is sent twice. The second request's ts equals the
    // first one's plus about 3,600,000 ms, for example t and t + 3,600,012. The 10 s margin either
    // side absorbs real time elapsed between the two requests.
    server.clockOffsetMs = 3_600_000
    ApiClient(app).exits()
    assertEquals(2, server.heads.size)
    val skew = server.heads[1].getString("ts").toLong() - server.heads[0].getString("ts").toLong()
    assertTrue("skew $skew", skew in 3_590_000..3_610_000)
  }

  /**
   * Binds loopback port 0 so the system picks a free port, and points the base property at it.
   * Each call replaces tiny, so the previous server is stopped before the next call. A response
   * length of 0 makes HttpServer send a chunked body.
   */
  private fun answering(status: Int, body: String): ApiClient {
    tiny = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
      createContext("/") { it.sendResponseHeaders(status, 0); it.responseBody.use { out -> out.write(body.toByteArray()) } }
      start()
    }
    System.setProperty("accel.api.base", "http://127.0.0.1:${tiny!!.address.port}")
    return ApiClient(app)
  }

  /**
   * Builds a correctly encrypted body under the connect response's purpose, so a failure can only
   * come from the decrypted data, not from decryption.
   */
  private fun sealed(data: JSONObject) =
    PayloadCrypto("PAYLOAD_KEY_PLACEHOLDER").encryptJson(JSONObject().put("code", 0).put("data", data), "api-response:/v1/accel/connect").toString()

  @Test
  fun theClientsOwnErrorPaths() {
    // A 403 response still carries the server's own code and msg through to the exception, and
    // code 1202 counts as needing login.
    val status = fails { answering(403, """{"code":1202,"msg":"banned"}""").exits() }
    assertEquals(1202 to "banned", status.code to status.message)
    assertTrue(status.needLogin)
    tiny!!.stop(0)
    // A body that is not JSON surfaces as a NETWORK error rather than a parse exception.
    assertEquals(ApiException.NETWORK, fails { answering(200, "<html>").exits() }.code)
    tiny!!.stop(0)
    // A sealed body whose data holds only a mode is rejected as NETWORK. The unencrypted body
    // below, with the same data, is rejected the same way.
    assertEquals(ApiException.NETWORK, fails { answering(200, sealed(JSONObject().put("mode", "smart"))).connect("t", null, "global") }.code)
    tiny!!.stop(0)
    assertEquals(ApiException.NETWORK, fails { answering(200, """{"code":0,"data":{"mode":"smart"}}""").connect("t") }.code)
    tiny!!.stop(0)
    // Its one mode has no name, and its default names a mode that is not in the list. The client
    // rejects this as NETWORK.
    val modes = """{"code":0,"data":{"modes":[{"code":"smart"}],"default":"global"}}"""
    assertEquals(ApiException.NETWORK, fails { answering(200, modes).accelModes("t") }.code)
  }
}
