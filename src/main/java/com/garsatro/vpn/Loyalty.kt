/*
 * Immutable loyalty snapshot; as a data class it gets equals, copy and toString.
 */
package com.garsatro.vpn

data class Loyalty(
    val spent: Long,
    val current: String,
    val next: String,
    val left: Long,
    val progress: Float,
    val tiers: List<Tier>,
)
