/*
 * Immutable snapshot of one server's name, cc, availability, maintenance flag and latency.
 */
package com.garsatro.vpn

data class SrvStatus(
    val name: String,
    val cc: String,
    val online: Boolean,
    val maintenance: Boolean,
    val latency: Int,
)
