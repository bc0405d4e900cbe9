/*
 * Friend entry holding a name, a since value and a status string.
 */
package com.garsatro.vpn

data class Friend(val name: String, val since: String, val status: String)
