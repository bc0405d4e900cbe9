/*
 * Immutable pairing of a list of server statuses with a checkedAt value.
 */
package com.garsatro.vpn

data class Status(val servers: List<SrvStatus>, val checkedAt: Long)
