/*
 * Bridges React Native calls to AccelVpnService and reports its status back to JavaScript. The
 * service talks back only through ACTION_STATUS broadcasts. The receiver caches each reported
 * state in `state` and re-emits it as an "AccelHostState" event. The start, reconfigure and stop
 * calls also set `state` optimistically before the service confirms. VPN consent has to be granted
 * through prepareVpn before start or reconfigure can succeed, because launch rejects while
 * VpnService.prepare still returns a consent intent.
 */
package com.milaria.accel.app.modules

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.milaria.accel.app.specs.NativeAccelHostModuleSpec
import com.milaria.accel.app.vpn.AccelVpnService
import java.io.File
import org.json.JSONObject

class AccelHostModule(context: ReactApplicationContext): NativeAccelHostModuleSpec(context) {
  /**
   * Last known service state; getState returns this cached value, and later broadcasts overwrite
   * it.
   */
  private var state = "STOPPED"
  /**
   * Holds the one outstanding consent request; it is non-null from startActivityForResult until
   * the result arrives or the module is invalidated.
   */
  private var pending: Promise? = null
  private val receiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      // Broadcasts without a state extra are ignored and leave the cached state unchanged.
      val value = intent.getStringExtra(AccelVpnService.EXTRA_STATE) ?: return
      val detail = intent.getStringExtra(AccelVpnService.EXTRA_DETAIL)
      state = value
      val event = Arguments.createMap()
      event.putString("state", value)
      if (detail != null) event.putString("detail", detail)
      // The state is recorded even when no React instance is active, so a later getState still
      // sees it; only the event is skipped.
      if (reactApplicationContext.hasActiveReactInstance()) {
        reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit("AccelHostState", event)
      }
    }
  }

  private val activityListener = object : BaseActivityEventListener() {
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
      // The listener receives results for every activity request, so only this module's consent
      // request code is handled.
      if (requestCode != PREPARE_VPN) return
      pending?.resolve(resultCode == Activity.RESULT_OK)
      pending = null
    }
  }

  init {
    // RECEIVER_NOT_EXPORTED stops other apps from delivering ACTION_STATUS to this receiver.
    ContextCompat.registerReceiver(
      context,
      receiver,
      IntentFilter(AccelVpnService.ACTION_STATUS),
      ContextCompat.RECEIVER_NOT_EXPORTED,
    )
    context.addActivityEventListener(activityListener)
  }

  override fun getName() = NAME

  override fun initialize(promise: Promise) {
    // Only checks that the native library file exists in the app's native library directory; it
    // does not load it.
    promise.resolve(File(reactApplicationContext.applicationInfo.nativeLibraryDir, "libaccel_host.so").isFile)
  }

  override fun getState(promise: Promise) {
    try {
      // The query reply arrives later through the receiver, so this promise resolves with the
      // state cached before the query; failures to reach the service are ignored.
      reactApplicationContext.startService(
        Intent(reactApplicationContext, AccelVpnService::class.java).setAction(AccelVpnService.ACTION_QUERY),
      )
    } catch (_: Exception) {
    }
    promise.resolve(state)
  }

  override fun prepareVpn(promise: Promise) {
    reactApplicationContext.runOnUiQueueThread {
      val activity = reactApplicationContext.currentActivity
      val intent = VpnService.prepare(reactApplicationContext)
      // A null intent means consent is already granted.
      if (intent == null) {
        promise.resolve(true)
        return@runOnUiQueueThread
      }
      // A missing activity or a request already in flight resolves false instead of rejecting, and
      // the first caller's promise is never replaced.
      if (activity == null || pending != null) {
        promise.resolve(false)
        return@runOnUiQueueThread
      }
      pending = promise
      try {
        activity.startActivityForResult(intent, PREPARE_VPN)
      } catch (_: Exception) {
        // Clearing pending keeps a failed launch from blocking every later prepareVpn call.
        pending = null
        promise.resolve(false)
      }
    }
  }

  override fun start(options: String, promise: Promise) =
    launch(options, AccelVpnService.ACTION_START, promise)

  override fun reconfigure(options: String, promise: Promise) =
    launch(options, AccelVpnService.ACTION_RECONFIGURE, promise)

  /**
   * Expects {loginToken, exit?, grant:{connectToken, mode, expiresAt, nodes:[{host, port, sni?}],
   * idle:{timeoutSec, bytes}}} and uses only the first node. Any missing field, wrong type or
   * failed check ends in the same VPN_START_FAILED rejection, and the thrown message is discarded.
   */
  private fun launch(options: String, action: String, promise: Promise) {
    try {
      if (VpnService.prepare(reactApplicationContext) != null) error("VPN_PERMISSION_REQUIRED")
      val json = JSONObject(options)
      val grant = json.getJSONObject("grant")
      val node = grant.getJSONArray("nodes").getJSONObject(0)
      val connectToken = grant.getString("connectToken")
      val mode = grant.getString("mode")
      val port = node.getInt("port")
      // For example, port 0 or 70000, or mode "auto", is rejected here.
      if (json.getString("loginToken").isEmpty() || connectToken.isEmpty() || node.getString("host").isEmpty() ||
          port !in 1..65535 || mode !in setOf("smart", "global")) error("Check failed.")
      val idle = grant.getJSONObject("idle")
      val intent = Intent(reactApplicationContext, AccelVpnService::class.java).setAction(action)
        .putExtra(AccelVpnService.EXTRA_LOGIN_TOKEN, json.getString("loginToken"))
        .putExtra(AccelVpnService.EXTRA_CONNECT_TOKEN, connectToken)
        .putExtra(AccelVpnService.EXTRA_EXPIRES_AT, grant.getLong("expiresAt"))
        .putExtra(AccelVpnService.EXTRA_RELAY_HOST, node.getString("host"))
        .putExtra(AccelVpnService.EXTRA_RELAY_PORT, port)
        .putExtra(AccelVpnService.EXTRA_RELAY_SNI, node.optString("sni"))
        .putExtra(AccelVpnService.EXTRA_MODE, mode)
        .putExtra(AccelVpnService.EXTRA_EXIT, json.optString("exit").ifEmpty { null })
        .putExtra(AccelVpnService.EXTRA_IDLE_TIMEOUT, idle.getInt("timeoutSec"))
        .putExtra(AccelVpnService.EXTRA_IDLE_BYTES, idle.getLong("bytes"))
      ContextCompat.startForegroundService(reactApplicationContext, intent)
      // This is set before the service reports anything; its first status broadcast replaces it.
      state = if (action == AccelVpnService.ACTION_RECONFIGURE) "RESTARTING" else "STARTING"
      promise.resolve(null)
    } catch (_: Exception) {
      promise.reject("VPN_START_FAILED", "Cannot start VPN")
    }
  }

  override fun stop(promise: Promise) {
    try {
      reactApplicationContext.startService(
        Intent(reactApplicationContext, AccelVpnService::class.java).setAction(AccelVpnService.ACTION_STOP),
      )
      // STOPPED is set without waiting for the service to confirm.
      state = "STOPPED"
      promise.resolve(null)
    } catch (_: Exception) {
      promise.reject("VPN_STOP_FAILED", "Cannot stop VPN")
    }
  }

  override fun finishAndRemoveTask(promise: Promise) {
    // Runs on the UI thread. It rejects when there is no current activity; otherwise it finishes
    // the task and ends the process with status 0.
    reactApplicationContext.runOnUiQueueThread {
      val activity = reactApplicationContext.currentActivity
      if (activity == null) {
        promise.reject("ACTIVITY_UNAVAILABLE", "Cannot close application task")
        return@runOnUiQueueThread
      }
      activity.finishAndRemoveTask()
      promise.resolve(null)
      // 关闭任务后立即结束进程。
      System.exit(0)
    }
  }

  /**
   * Left empty, so events are emitted whether or not JavaScript has subscribed.
   */
  override fun addListener(eventName: String) = Unit
  override fun removeListeners(count: Double) = Unit

  override fun invalidate() {
    // An outstanding consent request resolves false so the JavaScript caller does not wait
    // forever; the receiver and listener registered in init are then removed.
    pending?.resolve(false)
    pending = null
    reactApplicationContext.unregisterReceiver(receiver)
    reactApplicationContext.removeActivityEventListener(activityListener)
    super.invalidate()
  }

  private companion object {
    const val NAME = "AccelHostModule"
    /**
     * Request code that onActivityResult matches to recognise the consent result.
     */
    const val PREPARE_VPN = 8612
  }
}
