package com.milaria.accel.app.api

/**
 * 连接凭证。
 */
data class ConnectGrant(
    val connectToken: String,
    val expiresAt: Long,
    val vipExpireAt: Long,
    val mode: String,
    val nodes: List<EntryNode>,
    val idleTimeoutSec: Int = 0,
    val idleBytes: Long = 0,
    /** 国内/国外出口地区。 */
    val exitDomestic: ExitRegion? = null,
    val exitOverseas: ExitRegion? = null,
)
