package com.garsatro.vpn

/* ---------- Устройства ---------- */

data class Device(
    val hwid: String,
    val title: String,
    val platform: String,
    val seen: String,
    val named: Boolean = false,
)
