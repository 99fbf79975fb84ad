/*
 * Holds one entry endpoint's host, port and SNI name as a value type.
 */
package com.milaria.accel.app.api

data class EntryNode(
    val host: String,
    val port: Int,
    val sni: String,
)
