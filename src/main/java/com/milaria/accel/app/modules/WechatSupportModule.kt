package com.milaria.accel.app.modules

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.milaria.accel.app.specs.NativeWechatSupportModuleSpec

class WechatSupportModule(context: ReactApplicationContext) :
  NativeWechatSupportModuleSpec(context) {
  override fun getName(): String = NAME

  override fun open(appId: String, corpId: String, url: String, promise: Promise) {
    try {
      // A fresh API instance is created on every call, with signature checking enabled.
      val api = WXAPIFactory.createWXAPI(reactApplicationContext, appId, true)
      // && short-circuits, so registerApp runs only when WeChat is installed and its API level is
      // at least SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT.
      val supported =
        api.isWXAppInstalled &&
          api.wxAppSupportAPI >= Build.SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT &&
          api.registerApp(appId)
      if (!supported) {
        promise.resolve(false)
        return
      }
      val request =
        WXOpenCustomerServiceChat.Req().apply {
          this.corpId = corpId
          this.url = url
        }
      // Resolves with whatever sendReq returned. Any exception resolves false.
      promise.resolve(api.sendReq(request))
    } catch (_: Exception) {
      // WeChat SDK call failed; report it to JS as false.
      promise.resolve(false)
    }
  }

  private companion object {
    const val NAME = "WechatSupportModule"
  }
}
