package com.garsatro.vpn

/** Stats for one year: days, traffic in GB, devices and friends. */
data class YearStats(
    val year: Int, val name: String, val since: String?,
    val days: Int, val gb: Double, val devices: Int, val friends: Int,
)
