/*
 * One ticket message, with a flag for messages from the admin side.
 */
package com.garsatro.vpn

data class TicketMsg(val id: Long, val text: String, val admin: Boolean, val time: String, val hasMedia: Boolean)
