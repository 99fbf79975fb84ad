/* Stand-in for the pay SDK's ROM and app-market helpers (see DyPay.kt). */
package com.ss.android.dypay.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri

object RomUtils {
    @JvmStatic var miui = false
    @JvmStatic var miuiChecked = false
}

object MarketUtils {
    /** The market page of the pay app; unknown here. */
    @JvmStatic var marketUrl = ""

    @JvmStatic
    fun openMarket(activity: Activity, searchPayApp: Boolean) {
        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pay"))) }
    }
}
