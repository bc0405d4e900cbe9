package com.garsatro.vpn

/** Стоимость и сколько до неё не хватает. */
data class Quote(val id: String, val total: Long, val missing: Long)
