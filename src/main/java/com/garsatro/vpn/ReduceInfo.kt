/*
 * Immutable record of current, min and connected counts, where why may be null.
 */
package com.garsatro.vpn

data class ReduceInfo(val current: Int, val min: Int, val connected: Int, val why: String?)
