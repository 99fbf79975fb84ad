/*
 * Carries the parsed acceleration modes and the server's optional default mode code.
 */
package com.milaria.accel.app.api

/**
 * Whenever modes is non-empty, accelModes makes sure default matches one mode's code.
 */
data class AccelModeList(
    val modes: List<AccelMode>,
    val default: String?,
)
