package com.milaria.accel.app.api

/** An exit region: code is what the API takes, name what the UI shows. */
data class ExitRegion(
    val code: String,
    val name: String,
)
