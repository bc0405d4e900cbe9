/*
 * Holds one offered app update's version, download URL, SHA-256 checksum, notes and force flag.
 */
package com.garsatro.vpn

data class AppUpdate(
    val code: Int,
    val name: String,
    val url: String,
    val sha256: String,
    val notes: String,
    val force: Boolean
)
