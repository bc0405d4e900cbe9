package com.garsatro.vpn

// Операция: сумма в копейках.
data class Tx(
    val title: String,
    val amountKop: Long,
    val date: String,
    val done: Boolean = true,
)
