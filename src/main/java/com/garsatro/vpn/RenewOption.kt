package com.garsatro.vpn

/** Один вариант продления. */
data class RenewOption(
    val days: Int,
    val priceKop: Long,
    val discount: Int,
    val originalKop: Long = 0,
    val highlight: Boolean = false,
)
