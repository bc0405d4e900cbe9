/*
 * The ticket chat's content-type function: it ignores its item and always returns null.
 */
package com.garsatro.vpn

object TicketNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
