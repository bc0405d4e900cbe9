/*
 * One gift period: day count, price and original amount as Long.
 */
package com.garsatro.vpn

data class GiftPeriod(val days: Int, val price: Long, val original: Long)
