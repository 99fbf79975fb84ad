package com.milaria.accel.app.api

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import java.net.HttpURLConnection
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URL

/**
 * 探测本机公网 IPv6：子线程按顺序请求多个 HTTPS 回显源，取第一个合法的 IPv6 地址
 * （全部失败给空串）。带 TTL + 网络变化失效。
 */
object Ipv6Probe {
  private val URLS = listOf(
    "https://6.ipw.cn/",
    "https://ipv6.ddnspod.com/",
    "https://api6.ipify.org/",
    "https://api-ipv6.ip.sb/ip",
    "https://v6.myip.la/",
    "https://v6.ident.me/",
  )
  /**
   * Results older than 30 minutes (1,800,000 ms) start a background re-probe.
   */
  private const val TTL_MS = 30 * 60 * 1000L

  @Volatile private var value: String = ""
  @Volatile private var at: Long = 0L
  @Volatile private var network: Network? = null
  @Volatile private var probing = false

  /** 当前 v6（可能 ""）。过期 / 网络变化会在后台刷新。 */
  fun cached(context: Context): String {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    val net = cm?.activeNetwork
    // On a network switch the old address is dropped; at = 0 then always exceeds the TTL, so a
    // probe starts at once.
    if (net != network) {
      network = net
      value = ""
      at = 0L
    }
    // Never waits for the probe: the caller gets the old value, or "" until the thread finishes.
    if (System.currentTimeMillis() - at > TTL_MS && !probing) {
      probing = true
      Thread {
        try {
          val v = probe()
          // probe() catches its own failures, so an all-source failure still sets at and is not
          // retried until the TTL passes. A result for a network that is no longer active is
          // dropped, leaving at = 0 so the next call probes the new one.
          if (network == net) { value = v; at = System.currentTimeMillis() }
        } finally {
          probing = false
        }
      }.start()
    }
    return value
  }

  /**
   * 顺序试多源，返回第一个含 ':'、长度不超过 45 且能解析为 IPv6 的响应；都不行给 ""。
   */
  private fun probe(): String {
    for (url in URLS) {
      val v = runCatching {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 3000
        conn.readTimeout = 3000
        try {
          conn.inputStream.bufferedReader().use { it.readText().trim() }
        } finally {
          conn.disconnect()
        }
      }.getOrNull() ?: continue
      // Requiring ':' stops getByName from treating the body as a hostname and doing a DNS lookup;
      // 45 characters is the longest IPv6 text form.
      if (":" in v && v.length <= 45 && runCatching { InetAddress.getByName(v) is Inet6Address }.getOrDefault(false)) {
        return v
      }
    }
    return ""
  }
}
