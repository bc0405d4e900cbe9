/*
 * A key function that ignores its argument and always returns null.
 */
package com.garsatro.vpn

object TicketItemsNullKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
