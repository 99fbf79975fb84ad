/*
 * Stand-ins for the pay SDK's page actions other than OpenAppSchemaAction (see DyPay.kt): the page's
 * own settings are acknowledged; what needs the pay app fails, since it is never installed here.
 */
package com.ss.android.dypay.webview.actions

import android.app.Activity
import com.ss.android.dypay.miniapplog.callback.fail
import com.ss.android.dypay.miniapplog.callback.success
import com.ss.android.dypay.webview.JsAction
import com.ss.android.dypay.webview.JsCallback
import org.json.JSONObject

open class AcknowledgeAction : JsAction() {
    override fun execute(activity: Activity?, params: JSONObject, callback: JsCallback) = callback.success()
}

open class PayAppAction : JsAction() {
    override fun execute(activity: Activity?, params: JSONObject, callback: JsCallback) = callback.fail("pay app not installed")
}

class CloseCallbackAction : AcknowledgeAction()
class SetContainerAction : AcknowledgeAction()
class ScreenShotAction : AcknowledgeAction()
class SetPageReadyAction : AcknowledgeAction()
class GetSettingsAction : AcknowledgeAction()
class ShowNavAction : AcknowledgeAction()
class ContinuePayAction : PayAppAction()
class DownloadDouyinAction : PayAppAction()
