/*
 * Robolectric tests that run AccelHostModule and AccelVpnService end to end against an
 * AccelApiServer on loopback and a shell-script host binary placed where the app looks for native
 * libraries. setUp logs a test mobile in and grants it a day of membership; options() builds start
 * options around a real connect grant but with a local relay node. Module calls queue service
 * intents that deliver() runs in one service instance, and await() polls the AccelHostState events
 * that TestReactContext records. HostProcess is also driven directly with small sh scripts to
 * check how exit codes decide restarts.
 */
package com.milaria.accel.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.JavaOnlyMap
import com.milaria.accel.app.api.ApiClient
import com.milaria.accel.app.api.ClientParams
import com.milaria.accel.app.modules.AccelHostModule
import com.milaria.accel.app.modules.XfxAppPackage
import com.milaria.accel.app.vpn.AccelVpnService
import com.milaria.accel.app.vpn.HostProcess
import com.milaria.accel.stub.AccelApiServer
import java.io.File
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnTest {
  private val app = RuntimeEnvironment.getApplication()
  private val context = TestReactContext(app)
  private val module = XfxAppPackage().getModule("AccelHostModule", context) as AccelHostModule
  private val server = AccelApiServer().start()
  private val host = File(File(app.dataDir, "lib"), "libaccel_host.so")
  /**
   * Built on the first deliver() and reused, so later intents reach the same running service.
   */
  private var service: ServiceController<AccelVpnService>? = null
  private lateinit var loginToken: String

  @Before fun setUp() {
    // Supplies an AndroidCAStore KeyStore type, which the JVM lacks, so the system CA bundle can
    // be written during start.
    installProvider("TestCaStore", Triple("KeyStore", "AndroidCAStore", ::SystemCaStore))
    // A null prepare result means VPN consent is already granted.
    ShadowVpnService.setPrepareResult(null)
    host.parentFile!!.mkdirs()
    // Points the app's native library dir at the copied host, so the service finds
    // libaccel_host.so there.
    app.applicationInfo.nativeLibraryDir = host.parent
    // overwrite is needed because tests replace the host with their own scripts.
    File("stubs/accel_host").copyTo(host, overwrite = true).setExecutable(true)
    System.setProperty("accel.api.base", server.baseUrl)
    ClientParams.configureIdentity(app, "device-0001", "", "")
    val api = ApiClient(app)
    api.sendCode(MOBILE)
    // The server sends no SMS; codeFor reads the code it just stored for this mobile.
    loginToken = api.login(MOBILE, server.codeFor(MOBILE)!!)
    // Membership ends one day (86,400 s) from now, in seconds.
    server.grantMembership(MOBILE, System.currentTimeMillis() / 1000 + 86_400)
  }

  @After fun tearDown() {
    service?.destroy()
    server.stop()
    // Cleared so the base URL of a stopped server does not leak into other tests.
    System.clearProperty("accel.api.base")
  }

  private fun options(port: Int = 8443): String {
    val grant = ApiClient(app).connect(loginToken, "jp", "smart")
    val node = JSONObject().put("host", "127.0.0.1").put("port", port).put("sni", "relay.accel.test")
    return JSONObject().put("loginToken", loginToken).put("exit", "jp").put("grant", JSONObject()
      .put("connectToken", grant.connectToken).put("mode", grant.mode).put("expiresAt", grant.expiresAt)
      .put("nodes", JSONArray().put(node)).put("idle", JSONObject().put("timeoutSec", 600).put("bytes", 0))).toString()
  }

  /** Runs the intent that the module last started, as Android would, in one service instance. */
  private fun deliver(): Intent {
    val intent = shadowOf(app).nextStartedService
    // startCommand(0, 1) passes flags 0 and start id 1, as Android would for a first start.
    service = (service ?: Robolectric.buildService(AccelVpnService::class.java, intent).create()).withIntent(intent).startCommand(0, 1)
    return intent
  }

  /**
   * Locked on the same list the context's emit proxy locks on, since events arrive from other
   * threads.
   */
  private fun states() = synchronized(context.events) {
    context.events.filter { it.first == "AccelHostState" }.map { (_, e) -> e as JavaOnlyMap }
  }

  /** Waits for an AccelHostState event with [state] (and detail containing [detail]); returns its detail. */
  private fun await(state: String, detail: String = ""): String {
    val end = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      // lastOrNull takes the newest match; a null detail counts as empty, so the default ""
      // matches any event of that state.
      states().lastOrNull { it.getString("state") == state && (it.getString("detail") ?: "").contains(detail) }
        ?.let { return it.getString("detail") ?: "" }
      Thread.sleep(20)
    }
    throw AssertionError("no $state $detail in ${states()}")
  }

  private fun config() = JSONObject(File(app.filesDir, "accel_host.json").readText())

  @Test
  fun startReconfigureStateAndStopRunTheHostThroughTheService() {
    // initialize resolves true while the host file exists and false after it is deleted.
    assertTrue(RecordingPromise().also { module.initialize(it) }.value as Boolean)
    val started = RecordingPromise().also { module.start(options(), it) }
    // start settles at once, without a reject code, before the service has run.
    assertTrue(started.settled && started.code == null)
    assertEquals(AccelVpnService.ACTION_START, deliver().action)
    assertEquals("127.0.0.1:8443", await("READY"))
    assertTrue(config().getJSONObject("auth").getString("token").isNotEmpty())
    assertTrue(File(app.filesDir, "system-ca-bundle.pem").readText().startsWith("-----BEGIN CERTIFICATE-----"))
    assertTrue(ShadowVpnBuilder.calls.containsAll(listOf("route 0.0.0.0/0", "route ::/0", "disallowed ${app.packageName}")))
    assertTrue(shadowOf(service!!.get()).lastForegroundNotification != null)
    assertEquals("READY", RecordingPromise().also { module.getState(it) }.value)
    // getState also sends an ACTION_QUERY intent to the service.
    assertEquals(AccelVpnService.ACTION_QUERY, shadowOf(app).nextStartedService.action)

    module.reconfigure(options(port = 8444), RecordingPromise())
    deliver()
    // A reconfigure restarts the host, which reports READY again on the new port and writes it to
    // the config.
    await("RESTARTING")
    assertEquals("127.0.0.1:8444", await("READY", "8444"))
    assertEquals(8444, config().getJSONObject("relay").getInt("port"))

    module.stop(RecordingPromise())
    deliver()
    await("STOPPED", "用户断开")
    // Stopping removes the host's config file.
    assertFalse(File(app.filesDir, "accel_host.json").exists())
    host.delete()
    assertFalse(RecordingPromise().also { module.initialize(it) }.value as Boolean)
  }

  /**
   * Host scripts print "[accel] state=..." lines and read the app's replies from stdin; `cat
   * >/dev/null` keeps them running.
   */
  private fun startWithHost(script: String) {
    host.writeText("#!/bin/sh\n$script\n")
    module.start(options(), RecordingPromise())
    deliver()
  }

  @Test
  fun needTokenPushesANewGrantToTheHost() {
    startWithHost("echo '[accel] state=NEED_TOKEN'; read cmd; echo \"[accel] state=READY \$cmd\"; cat >/dev/null")
    // The host echoes the line it was sent, e.g. "token <connectToken>", whose token the server
    // must have granted and the config must hold.
    val pushed = await("READY", "token ")
    assertTrue(server.isGranted(pushed.removePrefix("token ")))
    assertEquals(pushed.removePrefix("token "), config().getJSONObject("auth").getString("token"))
  }

  @Test
  fun needNodeSwitchesToAnotherRelay() {
    startWithHost("echo '[accel] state=NEED_NODE'; read token; read relay; echo \"[accel] state=READY \$relay\"; cat >/dev/null")
    // After the token line the host gets a relay line naming the server's second node, since the
    // first is at 8443.
    assertEquals("relay 127.0.0.1 8444 relay-2.accel.test", await("READY", "relay"))
  }

  @Test
  fun anExpiredTokenAtStartIsRefreshedAndTheHostRestarted() {
    // The first run creates "used" and exits 4; the restarted run finds it and reports READY.
    startWithHost("if [ -f used ]; then echo \"[accel] state=READY restarted\"; cat >/dev/null; else touch used; exit 4; fi")
    await("RESTARTING", "connect_token")
    await("READY", "restarted")
    assertTrue(server.isGranted(config().getJSONObject("auth").getString("token")))
  }

  @Test
  fun anApiRefusalEndsTheSessionWithItsReason() {
    // Built while membership is valid; dropping it to 0 makes the next connect fail, so NEED_TOKEN
    // ends the session with reason=vip_expired.
    val options = options()
    server.grantMembership(MOBILE, 0)
    host.writeText("#!/bin/sh\necho '[accel] state=NEED_TOKEN'; cat >/dev/null\n")
    module.start(options, RecordingPromise())
    deliver()
    await("ERROR", "reason=vip_expired")
    await("STOPPED", "reason=vip_expired")
    // Logging out invalidates the login token, so the same options now end with
    // reason=login_expired.
    ApiClient(app).logout(loginToken)
    module.start(options, RecordingPromise())
    deliver()
    await("ERROR", "reason=login_expired")
  }

  @Test
  fun hostExitCodesDecideRestarts() {
    fun run(vararg codes: Int, newToken: Boolean = true): List<String> {
      val events = CopyOnWriteArrayList<String>()
      // The directory name differs per call, so each run starts with its own "runs" counter.
      val dir = File(app.cacheDir, "host-${codes.joinToString("-")}-$newToken").apply { mkdirs() }
      // Each run reads its count n from "runs", stores n+1 and exits with the (n+1)-th code, or 0
      // once codes run out; e.g. run(4, 0) exits 4 then 0.
      val script = "n=\$(cat runs 2>/dev/null || echo 0); echo \$((n+1)) > runs; shift \$n; exit \${1:-0}"
      val process = HostProcess(listOf("sh", "-c", script, "host") + codes.map { it.toString() }, dir, { true }, {},
        { event, msg -> events += "$event $msg" }, { newToken })
      process.start()
      val end = System.currentTimeMillis() + 5_000
      while (events.none { it.startsWith("EXITED") || it.startsWith("CONFIG_ERROR") } && System.currentTimeMillis() < end) Thread.sleep(10)
      process.stop()
      // Keeps only each event's name and drops STARTED and FD_SENT, leaving the outcome events.
      return events.map { it.substringBefore(' ') }.filter { it != "STARTED" && it != "FD_SENT" }
    }
    assertEquals(listOf("EXITED"), run(0))
    assertEquals(listOf("CONFIG_ERROR"), run(2))
    assertEquals(listOf("CONFIG_ERROR"), run(3))
    assertEquals(listOf("RESTARTING", "EXITED"), run(4, 0))
    // Exit 4 restarts only if the last callback reports a new token; otherwise it is a config
    // error.
    assertEquals(listOf("CONFIG_ERROR"), run(4, newToken = false))
    assertEquals(listOf("RESTARTING", "EXITED"), run(7, 0))
  }

  @Test
  fun vpnConsentIsAskedOnceAtATime() {
    // With a null prepare result, consent needs no activity and resolves true.
    assertEquals(true, RecordingPromise().also { module.prepareVpn(it) }.await().value)
    ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    context.onHostResume(activity)
    val granted = RecordingPromise().also { module.prepareVpn(it) }
    shadowOf(Looper.getMainLooper()).idle()
    // The consent intent is started for a result from the resumed activity and the promise stays
    // pending.
    assertEquals("android.net.vpn.CONSENT", shadowOf(activity).nextStartedActivityForResult.intent.action)
    // A second request while consent is pending resolves false at once.
    assertEquals(false, RecordingPromise().also { module.prepareVpn(it) }.await().value)
    // Uses the request code the module is expected to start consent with; RESULT_OK resolves the
    // pending promise true.
    context.onActivityResult(activity, 8612, Activity.RESULT_OK, null)
    assertEquals(true, granted.value)
    val cancelled = RecordingPromise().also { module.prepareVpn(it) }.also { shadowOf(Looper.getMainLooper()).idle() }
    context.onActivityResult(activity, 8612, Activity.RESULT_CANCELED, null)
    assertEquals(false, cancelled.value)
  }

  @Test
  fun closingTheTaskNeedsAnActivity() {
    // No activity has been resumed on this context, so the call rejects.
    assertEquals("ACTIVITY_UNAVAILABLE", RecordingPromise().also { module.finishAndRemoveTask(it) }.await().code)
  }

  private companion object {
    /**
     * Matches the server's mobile pattern, a 1 followed by ten digits.
     */
    const val MOBILE = "13900000000"
  }
}
