/*
 * One tier with its starting value, status flags and discount texts.
 */
package com.garsatro.vpn

data class Tier(val name: String, val from: Long, val current: Boolean, val achieved: Boolean, val discounts: List<String>)
