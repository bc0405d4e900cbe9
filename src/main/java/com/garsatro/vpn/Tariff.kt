/*
 * Holds a tariff offer; a subscription belongs to it by tariff id, or by comparing srvKey of names
 * when the subscription has no tariff id.
 */
package com.garsatro.vpn

import kotlin.math.max

data class Tariff(
    val id: Any, val name: String, val desc: String, val highlight: Boolean, val purchased: Boolean,
    val traffic: String, val base: Int, val start: Int, val devPrice: Long, val periods: List<BuyPeriod>,
) {
    val isLte get() = name.contains("LTE", true)
    /**
     * For example, an LTE tariff with start 8 allows 8 devices, and with start 3 allows 6.
     */
    val maxDevices get() = max(if (isLte) 6 else 10, start)
    fun owns(s: Sub): Boolean = if (s.tariffId.isNotEmpty()) s.tariffId == id.toString() else srvKey(s.title) == srvKey(name)
}
