/*
 * Holds a ticket with its latest message and, optionally, its full message list.
 */
package com.garsatro.vpn

data class Ticket(
    val id: Long,
    val title: String,
    val status: String,
    val updated: String,
    val last: TicketMsg?,
    val blocked: Boolean = false,
    val messages: List<TicketMsg> = emptyList(),
)
