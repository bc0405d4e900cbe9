/*
 * Gift tariff whose id is typed Any, with its list of purchasable periods.
 */
package com.garsatro.vpn

data class GiftTariff(
    val id: Any, val name: String, val desc: String, val traffic: String,
    val devices: Int, val highlight: Boolean, val periods: List<GiftPeriod>
)
