/*
 * Test-side stand-ins for React Native's native engine (Hermes, JSI, SoLoader), which the JVM can't
 * load, and helpers that take the JavaScript side's part: a module context and a recording Promise.
 */
package com.milaria.accel.app

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.facebook.jni.HybridData
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.MessageQueueThreadImpl
import com.facebook.react.bridge.queue.MessageQueueThreadSpec
import com.facebook.react.bridge.queue.QueueThreadExceptionHandler
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.react.common.annotations.UnstableReactNativeAPI
import com.facebook.react.defaults.DefaultReactHostDelegate
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.runtime.hermes.HermesInstance
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.NativeLoaderToSoLoaderDelegate
import com.facebook.soloader.SoLoader
import com.facebook.soloader.nativeloader.NativeLoader
import java.lang.reflect.Proxy
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SoLoader::class)
class ShadowSoLoader {
  companion object {
    @JvmStatic @Implementation
    fun init(context: Context, mapping: ExternalSoMapping) {
      // Feature flags are read from Kotlin defaults, not from the native accessor.
      ReactNativeFeatureFlagsForTests.setUp()
      NativeLoader.initIfUninitialized(NativeLoaderToSoLoaderDelegate())
    }

    @JvmStatic @Implementation
    fun loadLibrary(name: String): Boolean = true
  }
}

@Implements(HermesInstance::class)
class ShadowHermesInstance {
  companion object {
    @JvmStatic @Implementation
    fun initHybrid(allowDebugging: Boolean): HybridData = HybridData()
  }
}

/** The React host's error handler: the JS engine can't start here, so its failure is recorded. */
@OptIn(UnstableReactNativeAPI::class)
@Implements(DefaultReactHostDelegate::class)
class ShadowDefaultReactHostDelegate {
  @Implementation
  fun handleInstanceException(e: Exception) { engineFailures += e }

  companion object {
    val engineFailures = java.util.concurrent.CopyOnWriteArrayList<Exception>()
  }
}

@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic @Implementation
    fun createMap(): WritableMap = JavaOnlyMap()
  }
}

/** The Promise a JS call gets: records how it settled. */
class RecordingPromise : Promise {
  @Volatile var settled = false
  @Volatile var value: Any? = null
  @Volatile var code: String? = null

  override fun resolve(value: Any?) { this.value = value; settled = true }
  override fun reject(code: String, message: String?) = fail(code)
  override fun reject(code: String, throwable: Throwable?) = fail(code)
  override fun reject(code: String, message: String?, throwable: Throwable?) = fail(code)
  override fun reject(throwable: Throwable) = fail(null)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = fail(null)
  override fun reject(code: String, userInfo: WritableMap) = fail(code)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = fail(code)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = fail(code)
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = fail(code)
  @Deprecated("") override fun reject(message: String) = fail(null)
  private fun fail(code: String?) { this.code = code ?: "ERROR"; settled = true }

  /** Runs the main looper until this settles or [timeoutMs] passes. */
  fun await(timeoutMs: Long = 5_000): RecordingPromise {
    val end = System.currentTimeMillis() + timeoutMs
    while (!settled && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      if (!settled) Thread.sleep(10)
    }
    return this
  }
}

/** Makes one JS call with a fresh promise and waits for it to settle. */
fun call(block: (RecordingPromise) -> Unit) = RecordingPromise().also(block).await()

/**
 * A React context as React Native hands it to modules, with message queues on the main looper and an
 * active instance whose RCTDeviceEventEmitter records what modules emit.
 */
class TestReactContext(app: Application = RuntimeEnvironment.getApplication()) : BridgeReactContext(app) {
  val events = mutableListOf<Pair<String, Any?>>()

  init {
    val main = MessageQueueThreadImpl.create(MessageQueueThreadSpec.mainThreadSpec(), object : QueueThreadExceptionHandler {
      override fun handleException(e: Exception) = throw e
    })
    initializeMessageQueueThreads(object : ReactQueueConfiguration {
      override fun getUIQueueThread() = main
      override fun getNativeModulesQueueThread() = main
      override fun getJSQueueThread() = main
      override fun destroy() = Unit
    })
  }

  override fun hasActiveReactInstance() = true

  @Suppress("UNCHECKED_CAST")
  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
    Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
      if (method.name == "emit") synchronized(events) { events += args[0] as String to args[1] }
      null
    } as T
}
