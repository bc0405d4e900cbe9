/*
 * Immutable session record: id, title, text lines, current and active flags.
 */
package com.garsatro.vpn

data class Session(
    val id: String,
    val title: String,
    val lines: List<String>,
    val current: Boolean,
    val active: Boolean,
)
