package com.garsatro.vpn

/** Одна активация промо. */
data class PromoUse(val code: String, val what: String, val date: String)
