package com.milaria.accel.app.api

/** An acceleration mode offered by the API: code is "smart" or "global". */
data class AccelMode(
    val code: String,
    val name: String,
)
