/*
 * Immutable holder of a server's display title, description and infinite flag.
 */
package com.garsatro.vpn

data class SrvLabel(val title: String, val desc: String, val infinite: Boolean)
