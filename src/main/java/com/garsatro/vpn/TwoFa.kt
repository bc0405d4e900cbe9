package com.garsatro.vpn

// Состояние 2FA.
data class TwoFa(
    val enabled: Boolean,
    val channels: List<String>,
    val email: String,
    val emailOk: Boolean,
    val hasTg: Boolean,
    val notifyMail: Boolean,
    val notifyTg: Boolean,
    val phones: List<String>?,
)
