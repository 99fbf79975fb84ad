/*
 * Holds a list of exit regions plus an optional default, which may be null.
 */
package com.milaria.accel.app.api

data class ExitList(
    val list: List<ExitRegion>,
    val default: ExitRegion?,
)
