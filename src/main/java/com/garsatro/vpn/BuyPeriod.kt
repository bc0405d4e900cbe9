package com.garsatro.vpn

/** Модель строки тарифа для покупки. */
data class BuyPeriod(
    val days: Int,
    val label: String,
    val price: Long,
    val carried: Long,
    val original: Long,
    val highlight: Boolean
)
