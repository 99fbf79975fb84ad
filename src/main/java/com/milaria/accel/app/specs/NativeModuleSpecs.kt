/*
 * The TurboModule specs that React Native's codegen makes from the app's JS specs, written by hand:
 * one abstract class a module, with the @ReactMethod methods that its module overrides.
 */
package com.milaria.accel.app.specs

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.turbomodule.core.interfaces.TurboModule

/**
 * Every method except addListener and removeListeners answers through a Promise. start and
 * reconfigure take their options as a single string.
 */
abstract class NativeAccelHostModuleSpec(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context), TurboModule {
  @ReactMethod abstract fun initialize(promise: Promise)
  @ReactMethod abstract fun getState(promise: Promise)
  @ReactMethod abstract fun prepareVpn(promise: Promise)
  @ReactMethod abstract fun start(options: String, promise: Promise)
  @ReactMethod abstract fun reconfigure(options: String, promise: Promise)
  @ReactMethod abstract fun stop(promise: Promise)
  @ReactMethod abstract fun finishAndRemoveTask(promise: Promise)
  /**
   * addListener and removeListeners are the pair React Native's NativeEventEmitter calls on a
   * module that emits events. They return nothing to JS.
   */
  @ReactMethod abstract fun addListener(eventName: String)
  /**
   * JS numbers cross the bridge as doubles, so the listener count arrives as a Double.
   */
  @ReactMethod abstract fun removeListeners(count: Double)
}

abstract class NativeControlPlaneModuleSpec(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context), TurboModule {
  @ReactMethod abstract fun configureIdentity(did: String, oaid: String, aid: String, promise: Promise)
  @ReactMethod abstract fun decryptPayload(payload: String, purpose: String, promise: Promise)
  @ReactMethod abstract fun getAndroidParams(promise: Promise)
  @ReactMethod abstract fun getRuleVersions(promise: Promise)
  /**
   * Carries the same fields as RulesStore.installEncrypted, plus keyVersion, which
   * installEncrypted does not take. In ControlPlaneTest, fields of the wrong shape reject with
   * INVALID_RULE and failed checks reject with RULE_VERIFY_FAILED.
   */
  @ReactMethod abstract fun installEncryptedRule(kind: String, encryptedFilePath: String, version: String,
      contentSha256: String, cipherSha256: String, signature: String, salt: String, nonce: String,
      keyVersion: String, promise: Promise)
}

abstract class NativeDouyinPayModuleSpec(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context), TurboModule {
  @ReactMethod abstract fun isAvailable(promise: Promise)
  /**
   * The payment parameters arrive as a single string.
   */
  @ReactMethod abstract fun pay(paramsJson: String, promise: Promise)
}

abstract class NativeInstalledAppsModuleSpec(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context), TurboModule {
  @ReactMethod abstract fun getInstalledApps(promise: Promise)
}

/**
 * write takes no Promise, so JS gets neither a result nor an error back from a log call.
 */
abstract class NativeLoggerModuleSpec(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context), TurboModule {
  @ReactMethod abstract fun write(level: String, event: String, payload: String)
}

abstract class NativeNetworkModuleSpec(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context), TurboModule {
  @ReactMethod abstract fun isConnected(promise: Promise)
}

abstract class NativeOneTapModuleSpec(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context), TurboModule {
  /**
   * privacyAccepted is passed on every initialize call rather than stored by this spec.
   */
  @ReactMethod abstract fun initialize(privacyAccepted: Boolean, promise: Promise)
  @ReactMethod abstract fun requestToken(uiConfigJson: String, promise: Promise)
  @ReactMethod abstract fun prefetch(promise: Promise)
  @ReactMethod abstract fun closeAuthPage(promise: Promise)
  @ReactMethod abstract fun cancel(promise: Promise)
}

abstract class NativePermissionModuleSpec(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context), TurboModule {
  @ReactMethod abstract fun getStatus(permission: String, promise: Promise)
  @ReactMethod abstract fun request(permission: String, promise: Promise)
}

/**
 * In DeviceModulesTest, get resolves null for a removed key and set rejects keys outside the
 * allowed set with INVALID_KEY.
 */
abstract class NativeSecureStorageModuleSpec(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context), TurboModule {
  @ReactMethod abstract fun set(key: String, value: String, promise: Promise)
  @ReactMethod abstract fun get(key: String, promise: Promise)
  @ReactMethod abstract fun remove(key: String, promise: Promise)
}

abstract class NativeUmengAnalyticsModuleSpec(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context), TurboModule {
  @ReactMethod abstract fun initialize(promise: Promise)
  @ReactMethod abstract fun trackEvent(name: String, promise: Promise)
  @ReactMethod abstract fun trackPage(name: String, entering: Boolean, promise: Promise)
  /**
   * Takes an account id that is already hashed, as its parameter name states.
   */
  @ReactMethod abstract fun identifyAccount(accountIdHash: String, promise: Promise)
  @ReactMethod abstract fun clearAccount(promise: Promise)
}

abstract class NativeUmengApmModuleSpec(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context), TurboModule {
  @ReactMethod abstract fun initialize(promise: Promise)
  @ReactMethod abstract fun reportError(code: String, promise: Promise)
}

abstract class NativeUmengDeviceModuleSpec(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context), TurboModule {
  @ReactMethod abstract fun getOaid(promise: Promise)
}

abstract class NativeWechatSupportModuleSpec(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context), TurboModule {
  /**
   * The app id, corp id and url are passed as three separate strings.
   */
  @ReactMethod abstract fun open(appId: String, corpId: String, url: String, promise: Promise)
}
