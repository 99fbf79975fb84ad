/*
 * Runs the VPN session as a foreground service. Start intents load session extras into volatile
 * fields. start() then writes the host JSON config and a system CA bundle, builds the TUN, goes
 * foreground, and launches the host child process, which is handed the TUN fd. Host output lines
 * and process events come back through callbacks and become ACTION_STATUS broadcasts; they can
 * also trigger a token refresh, a relay switch or a full stop. A single-thread scheduler refreshes
 * connect_token ahead of expires_at and pushes it with host.send. stopSession must run before new
 * extras are applied, because it clears credentials and deletes the config file.
 */
package com.milaria.accel.app.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.util.Log
import android.webkit.WebView
import com.milaria.accel.app.MainActivity
import com.milaria.accel.app.api.ApiClient
import com.milaria.accel.app.api.ApiException
import java.io.File
import java.security.KeyStore
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * 前台 VpnService：建 TUN → 把 fd 经 unix socket 交给 host 子进程（libaccel_host.so）→
 * 解析其状态行 → 广播给 UI。
 */
class AccelVpnService : VpnService() {

  companion object {
    private const val TAG = "AccelVpn"
    private const val CHANNEL_ID = "accel"
    private const val NOTIFICATION_ID = 1
    private const val WEBVIEW_DIR_SUFFIX = "accel"

    // ACTION_STATUS 广播锁在本包内（setPackage）。
    const val ACTION_STATUS = "com.milaria.accel.app.STATUS"
    const val ACTION_START = "com.milaria.accel.app.START"
    const val ACTION_STOP = "com.milaria.accel.app.STOP"
    const val ACTION_QUERY = "com.milaria.accel.app.QUERY"
    const val ACTION_RECONFIGURE = "com.milaria.accel.app.RECONFIGURE"

    const val EXTRA_STATE = "state"
    const val EXTRA_DETAIL = "detail"
    const val EXTRA_LOG = "log"
    // START/RECONFIGURE 携带的会话参数
    const val EXTRA_CONNECT_TOKEN = "connect_token"
    const val EXTRA_LOGIN_TOKEN = "login_token"
    const val EXTRA_EXPIRES_AT = "expires_at"
    const val EXTRA_RELAY_HOST = "relay_host"
    const val EXTRA_RELAY_PORT = "relay_port"
    const val EXTRA_RELAY_SNI = "relay_sni"
    const val EXTRA_IDLE_TIMEOUT = "idle_timeout"
    const val EXTRA_IDLE_BYTES = "idle_bytes"
    const val EXTRA_EXIT = "exit"
    const val EXTRA_MODE = "mode"

    private const val TUN_MTU = 8500
    private const val HOST_EXE = "libaccel_host.so"
    // host 接收 TUN fd 的 unix socket，位于 files 目录下。
    private const val FD_SOCKET = "tun_fd_sock"
    // host 会话配置（本服务写，路径作为参数交给 host 子进程）。host 本地 SOCKS5 固定 1080。
    private const val CONFIG_FILE = "accel_host.json"
    private const val SYSTEM_CA_FILE = "system-ca-bundle.pem"
    private const val RULES_FILE = "china_direct.acl"
    private const val RULES_IP_FILE = "china_ip.acl"
    /**
     * Written into the config's "local" section as the host's local SOCKS5 port.
     */
    private const val LOCAL_SOCKS_PORT = 1080
    // 在快过期（剩 REFRESH_BEFORE_SEC 秒）时给 host 换新 connect_token。
    private const val REFRESH_BEFORE_SEC = 600L  // 提前 10 分钟换
    /**
     * Used only when a refresh fails while a session still runs and the state has not become
     * ERROR.
     */
    private const val RETRY_MS = 60_000L         // 刷新失败后 60s 再试
    // 按到期时间计算的刷新延迟至少这么长。
    private const val MIN_REFRESH_MS = 60_000L

    // 中继状态行：[accel] state=<状态><详情>
    private val STATE_RE = Regex("""\[accel] state=(\w+)(.*)""")
  }

  /**
   * tun and host are non-null only between a successful start() and stopSession(); host != null is
   * the running-session test used throughout.
   */
  private var tun: ParcelFileDescriptor? = null
  private var host: HostProcess? = null

  // 会话参数：START/RECONFIGURE 时由 applyStartExtras() 写入，刷新 token 时改写。
  // 会话结束（stopSession）清掉凭据。
  @Volatile private var loginToken: String? = null
  @Volatile private var connectToken: String = ""
  /**
   * Seconds, as scheduleRefresh multiplies by 1000; 0 disables scheduled refresh.
   */
  @Volatile private var tokenExpiresAt: Long = 0L
  @Volatile private var relayHost: String = ""
  @Volatile private var relayPort: Int = 0
  @Volatile private var relaySni: String = ""
  @Volatile private var idleTimeoutSec: Int = 0
  @Volatile private var idleBytes: Long = 0
  @Volatile private var sessionExit: String? = null  // 出口位置码，可为 null
  @Volatile private var sessionMode: String = "smart" // 加速模式 smart/global
  /**
   * Created lazily on the first scheduleRefresh and kept across sessions until onDestroy;
   * refreshTask holds the one pending refresh.
   */
  private var scheduler: ScheduledExecutorService? = null
  private var refreshTask: ScheduledFuture<*>? = null

  // 最近一次广播的状态。
  @Volatile private var lastState = "STOPPED"

  /**
   * lastState is set before sending, so a later QUERY reports the same value; host state strings
   * pass through unchanged.
   */
  private fun broadcast(state: String, detail: String) {
    lastState = state
    sendBroadcast(Intent(ACTION_STATUS).setPackage(packageName)
      .putExtra(EXTRA_STATE, state).putExtra(EXTRA_DETAIL, detail))
  }

  // 日志行当前不外发（空实现）。
  @Suppress("UNUSED_PARAMETER")
  private fun broadcastLog(line: String) {}

  override fun onCreate() {
    super.onCreate()
    // 为本进程的 WebView 数据目录加后缀；失败忽略。
    runCatching { WebView.setDataDirectorySuffix(WEBVIEW_DIR_SUFFIX) }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      ACTION_STOP -> stopAll("用户断开")
      ACTION_START -> {
        // Extras are ignored while a host runs, so a repeated START cannot overwrite the live
        // session's token or relay.
        if (host == null) applyStartExtras(intent)  // 未在运行时才吃 extras
        start()
      }
      // 重配：停掉当前会话，用新 extras 重建字段再起。
      ACTION_RECONFIGURE -> {
        broadcast("RESTARTING", "正在应用新的加速设置")
        // Order matters: stopSession clears loginToken and connectToken, so applying extras first
        // would wipe the new credentials.
        stopSession()
        applyStartExtras(intent!!)
        start()
      }
      // 只查询当前连接状态。
      ACTION_QUERY -> broadcast(if (host != null) lastState else "STOPPED", "")
    }
    // Also covers a START that failed inside start(), and STOP or QUERY with no session.
    if (host == null) stopSelf()  // 无会话时不留服务
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    stopAll("服务销毁")
    // stopAll runs first, so stopSession cancels refreshTask before the scheduler is shut down.
    scheduler?.shutdownNow()
    scheduler = null
    super.onDestroy()
  }

  /** VPN 授权被系统收回：整体停止。 */
  override fun onRevoke() = stopAll("VPN 授权被系统收回")

  /** 写 host 配置、建 TUN、转前台，再起 host 子进程并经 FdSender 把 TUN fd 交给它。 */
  private fun start() {
    // A second START while running only rebroadcasts the current state.
    if (host != null) { broadcast(lastState, "已在运行"); return }
    // Without a token or relay host the config would be unusable, so nothing is built.
    if (connectToken.length == 0 || relayHost.length == 0) {
      broadcast("CONFIG_ERROR", "缺少 connect_token 或入口，请在界面重新点连接"); stopSelf(); return
    }
    broadcast("STARTING", "")

    // Any exception in steps a–d, including the empty-CA check in writeHostConfig, ends in
    // stopAll, which tears down whatever was already built.
    try {
      // (a) 先写 host 配置
      val configFile = writeHostConfig()

      // (b) 建 TUN
      val newTun = establishTun()
      if (newTun == null) {
        broadcast("ERROR", "establish() 返回 null（未授权或被其他 VPN 占用）"); stopSelf(); return
      }
      tun = newTun

      // (c) 转前台服务
      goForeground()

      // (d) 起 host 子进程：参数为可执行文件路径和配置文件路径。
      val exe = File(applicationInfo.nativeLibraryDir, HOST_EXE)
      val sock = File(filesDir, FD_SOCKET).absolutePath
      // HostProcess gets the command line (executable, then config path), filesDir, a sender
      // passing the socket path and TUN fd to FdSender, the line and event handlers, and a
      // callback refreshing the token with the expired-at-start reason.
      host = HostProcess(
        listOf(exe.absolutePath, configFile.absolutePath),
        filesDir,
        { alive -> FdSender.send(sock, newTun.fileDescriptor, alive) },
        ::onHostLine,
        ::onHostEvent,
        { refreshConnectToken("启动时 token 已过期") },
      ).also { it.start() }
      // 按 expires_at 调度，提前 REFRESH_BEFORE_SEC 换新票。
      scheduleRefresh()
    } catch (e: Exception) {
      Log.e(TAG, "启动失败")
      stopAll("启动失败: ${e.message}")
    }
  }

  /**
   * stopAll and stopSession share the service monitor with scheduleRefresh and with
   * refreshConnectToken's update after its network call, so a stop never waits for that call.
   */
  @Synchronized
  private fun stopAll(reason: String) {
    stopSession()
    stopForeground(STOP_FOREGROUND_REMOVE)
    broadcast("STOPPED", reason)
    stopSelf()
  }

  @Synchronized
  private fun stopSession() {
    // host is nulled before it is stopped, so the refresh task and QUERY already see the session
    // as gone.
    val h = host; host = null
    // cancel(false) drops a pending refresh without interrupting one already running.
    refreshTask?.cancel(false)
    refreshTask = null
    h?.stop()
    tun?.close(); tun = null
    // 清上一会话凭据和配置文件。
    loginToken = null
    connectToken = ""
    // The config file holds connect_token, so it is removed with the other credentials.
    File(filesDir, CONFIG_FILE).delete()
  }

  /**
   * The two default routes send all IPv4 and IPv6 traffic into the TUN; the configure intent opens
   * MainActivity.
   */
  private fun establishTun(): ParcelFileDescriptor? = Builder()
      .setSession("Accel")
      .setMtu(TUN_MTU)
      .addAddress("198.18.0.1", 15)
      .addDnsServer("198.18.0.2")
      .addRoute("0.0.0.0", 0)
      .addRoute("::", 0)
      .setConfigureIntent(PendingIntent.getActivity(
        this, 0,
        Intent(this, MainActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE,
      ))
      .apply {
        // 把本包排除在 VPN 之外 → host 子进程自身的出站不会回环进 TUN。
        addDisallowedApplication(packageName)
        setMetered(false)
      }
      .establish()

  /** 生成 host 配置 JSON，返回该文件。 */
  private fun writeHostConfig(): File {
    // 每次启动从 AndroidCAStore 导出系统 CA（仅 system: 别名）为 PEM，供 host 校验 TLS。
    val ks = KeyStore.getInstance("AndroidCAStore").apply { load(null) }
    // Each certificate is written as one unwrapped Base64 line of its DER encoding between PEM
    // markers, overwriting the file on every call; aliases with no certificate are skipped and not
    // counted.
    File(filesDir, SYSTEM_CA_FILE)
      .bufferedWriter()
      .use { out ->
        val systemAliases = ks.aliases()
          .toList()
          .filter { it.startsWith("system:") }
        val certCount = systemAliases.count { alias ->
          val cert = ks.getCertificate(alias) ?: return@count false
          out.appendLine("-----BEGIN CERTIFICATE-----")
          out.appendLine(Base64.encodeToString(cert.encoded, Base64.NO_WRAP))
          out.appendLine("-----END CERTIFICATE-----")
          true
        }
        // 没有可用的系统证书则启动失败。
        check(certCount > 0) { "Android system CA store is empty" }
      }
    // 分流规则文件由 RulesStore 提供。
    val rulesFile = RulesStore.activeFile(this, RULES_FILE)
    val rulesIpFile = RulesStore.activeFile(this, RULES_IP_FILE)
    val hostRuleConfig = mapOf(
      "acl_file" to rulesFile.absolutePath,
      "ip_file" to rulesIpFile.absolutePath,
    )
    // JSONObject turns the nested maps into nested objects; sni is added only when non-empty. All
    // values come from the session fields, so they must be set before this runs.
    val cfg = mapOf(
      "relay" to mapOf("host" to relayHost, "port" to relayPort).let { m ->
        if (relaySni.isNotEmpty()) m + ("sni" to relaySni) else m
      },
      "local" to mapOf("address" to "127.0.0.1", "port" to LOCAL_SOCKS_PORT),
      "auth" to mapOf("token" to connectToken),
      "mode" to sessionMode,
      "tls" to mapOf(
        "verify_peer" to true,
        "ca_file" to File(filesDir, SYSTEM_CA_FILE).absolutePath,
      ),
      "rules" to hostRuleConfig,
      "idle" to mapOf("timeout_sec" to idleTimeoutSec, "bytes" to idleBytes),
      "tun" to mapOf(
        "fd_socket" to File(filesDir, FD_SOCKET).absolutePath,
        "mtu" to TUN_MTU,
        "log_level" to "warn",
      ),
    )
    // This path is the host's command-line argument; refreshConnectToken rewrites the same file.
    val f = File(filesDir, CONFIG_FILE)
    f.writeText(JSONObject(cfg).toString())
    return f
  }

  /** 读取 START/RECONFIGURE 携带的会话参数；没有 connect_token 时不改动。 */
  private fun applyStartExtras(intent: Intent) {
    // Returning here leaves every field from the previous session as it was.
    val token = intent.getStringExtra(EXTRA_CONNECT_TOKEN) ?: return
    loginToken = intent.getStringExtra(EXTRA_LOGIN_TOKEN)
    connectToken = token
    // A missing expires_at gives 0, which disables scheduled refresh.
    tokenExpiresAt = intent.getLongExtra(EXTRA_EXPIRES_AT, 0L)
    // Relay host, port and SNI fall back to their current values when absent; idle settings and
    // exit do not.
    relayHost = intent.getStringExtra(EXTRA_RELAY_HOST) ?: relayHost
    relayPort = intent.getIntExtra(EXTRA_RELAY_PORT, relayPort)
    relaySni = intent.getStringExtra(EXTRA_RELAY_SNI) ?: relaySni
    idleTimeoutSec = intent.getIntExtra(EXTRA_IDLE_TIMEOUT, 0)
    idleBytes = intent.getLongExtra(EXTRA_IDLE_BYTES, 0L)
    sessionExit = intent.getStringExtra(EXTRA_EXIT)
    sessionMode = intent.getStringExtra(EXTRA_MODE) ?: "smart"
    // An absent mode becomes smart; any other value, e.g. "fast", throws IllegalArgumentException.
    require(sessionMode in setOf("smart", "global")) { "加速模式无效" }
  }

  /** 调度刷新 connect_token：delayMs 为空时按到期前 REFRESH_BEFORE_SEC 计算（至少 MIN_REFRESH_MS）；
   *  刷新失败且未进入 ERROR 时 RETRY_MS 后重试。 */
  @Synchronized
  private fun scheduleRefresh(
    delayMs: Long? = null,
    why: String = "到期前自动刷新",
  ) {
    // Refreshing needs loginToken for ApiClient.connect and a known expiry.
    if (loginToken == null || tokenExpiresAt == 0L) return  // 无 login_token 或到期时间时不刷新
    // A single thread means scheduled refreshes never overlap.
    val s = scheduler ?: Executors.newSingleThreadScheduledExecutor().also { scheduler = it }
    val ms = delayMs
      ?: ((tokenExpiresAt - REFRESH_BEFORE_SEC) * 1000 - System.currentTimeMillis()).coerceAtLeast(MIN_REFRESH_MS)
    // A new schedule replaces the old one, so at most one refresh is pending.
    refreshTask?.cancel(false)
    refreshTask = s.schedule({
      // Retries only while a session still runs and the failure did not move to ERROR; login or
      // VIP expiry sets ERROR and stops everything.
      if (host != null && !refreshConnectToken(why, switchNode = false) && lastState != "ERROR")
        scheduleRefresh(RETRY_MS, why)
    }, ms.coerceAtLeast(0L), TimeUnit.MILLISECONDS)
  }

  /** 经 ApiClient.connect 取新 connect_token，推给 host（不动 TUN/路由）。
   *  switchNode=true 时优先换一个不同于当前的入口并推给 host。返回是否成功。 */
  private fun refreshConnectToken(why: String, switchNode: Boolean = false): Boolean {
    val lt = loginToken ?: return false
    val h = host
    return try {
      val grant = ApiClient(this).connect(lt, sessionExit, sessionMode)
      synchronized(this) {
        // A session stopped or replaced during the call keeps its own token, relay and config file.
        if (host !== h) return false
        connectToken = grant.connectToken
        tokenExpiresAt = grant.expiresAt
        val node = if (switchNode)
          // Example: with current a:443 and nodes [a:443, b:443], b is picked. With only [a:443] it
          // falls back to a. An empty list keeps the current relay.
          grant.nodes.find { it.host != relayHost || it.port != relayPort } ?: grant.nodes.firstOrNull()
        else grant.nodes.firstOrNull()
        if (node != null) {
          relayHost = node.host; relayPort = node.port; relaySni = node.sni
        }
        // Keeps the file in step with the new token and relay. It also re-exports the CA bundle, so
        // an empty store makes this refresh fail through the generic catch.
        writeHostConfig()
        // sent is false when no host runs; the token fields are updated anyway.
        val sent = host?.send("token ${grant.connectToken}") == true
        if (switchNode && node != null)
          // The relay command goes out only when switching, so an ordinary refresh that picks a
          // different first node leaves the running host's relay alone.
          host?.send("relay ${node.host} ${node.port} ${node.sni}")
        broadcastLog("[java] connect_token 已刷新（$why），推送${if (sent) "成功" else "跳过（进程未运行）"}" +
          if (switchNode) "，入口 ${relayHost}:${relayPort}" else "")
        // Reschedules from the new tokenExpiresAt.
        scheduleRefresh()
      }
      true
    } catch (e: ApiException) {
      broadcastLog("[java] 刷新 connect_token 失败（$why）：${e.code} ${e.message}")
      // 需要重新登录或 VIP 到期（1301）：报错并在新线程里整体停止。
      if (e.needLogin || e.code == ApiException.VIP_REQUIRED) {
        val reason = if (e.code == ApiException.VIP_REQUIRED) "vip_expired" else "login_expired"
        broadcast("ERROR", "reason=$reason ${e.message}")
        Thread { stopAll("reason=$reason") }.start()
      }
      // Any other API error returns false, so the scheduled task retries after RETRY_MS.
      false
    } catch (e: Exception) {
      broadcastLog("[java] 刷新 connect_token 异常（$why）：${e.message}")
      false
    }
  }

  /** host 状态行 → 广播给 UI；NEED_TOKEN 立即刷新 token，NEED_NODE 重新取入口。其余行当日志。 */
  private fun onHostLine(line: String) {
    // Example: "[accel] state=READY peer ok" broadcasts state READY with detail "peer ok"; lines
    // without the pattern go to broadcastLog.
    val m = STATE_RE.find(line)
    if (m != null) {
      broadcast(m.groupValues[1], m.groupValues[2].trim())
      // A zero delay runs the refresh on the scheduler thread; it is skipped if loginToken or the
      // expiry is missing.
      if (m.groupValues[1] == "NEED_TOKEN") scheduleRefresh(delayMs = 0L, why = "中继回 token_expired")
      // 入口连不上：有 login_token 时在新线程里重取 token 和入口。
      if (m.groupValues[1] == "NEED_NODE" && loginToken != null)
        // Runs on a new thread because refreshConnectToken calls ApiClient.connect.
        Thread { refreshConnectToken("入口连不上，重新取入口", switchNode = true) }.start()
      return
    }
    broadcastLog(line)
  }

  /** host 进程事件：RESTARTING 转发；EXITED/CONFIG_ERROR 报错并整体停止；其余当日志。 */
  private fun onHostEvent(ev: HostProcess.Event, msg: String) {
    Log.i(TAG, "event=$ev")
    when (ev) {
      HostProcess.Event.RESTARTING -> broadcast("RESTARTING", msg)
      HostProcess.Event.EXITED, HostProcess.Event.CONFIG_ERROR -> {
        broadcast(if (ev == HostProcess.Event.CONFIG_ERROR) "CONFIG_ERROR" else "ERROR", msg)
        // stopAll runs on a new thread, not inside the host callback.
        Thread { stopAll(msg) }.start()
      }
      else -> broadcastLog("[java] $msg")
    }
  }

  private fun goForeground() {
    val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    // Creating a channel whose id already exists is allowed, so this runs on every start.
    nm.createNotificationChannel(
      NotificationChannel(CHANNEL_ID, "加速状态", NotificationManager.IMPORTANCE_LOW)
    )
    val n: Notification = Notification.Builder(this, CHANNEL_ID)
      .setContentTitle("小飞侠加速器")
      .setContentText("加速中")
      .setSmallIcon(android.R.drawable.stat_sys_upload_done)
      .setContentIntent(PendingIntent.getActivity(
        this, 0, Intent(this, MainActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE,
      ))
      .setOngoing(true)
      .build()
    // From API 34 a foreground service type must be given; system-exempted is used there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(
        NOTIFICATION_ID, n,
        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED,
      )
    } else {
      startForeground(NOTIFICATION_ID, n)
    }
  }
}
