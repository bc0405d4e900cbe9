/*
 * Maps a list index to the key of the item at that index; an out-of-range index throws.
 */
package com.garsatro.vpn

class TicketItemsKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any = key(items[i])
}
