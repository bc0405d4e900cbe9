/*
 * Turns a per-server key function into an index-based one by looking up items[itemIndex]. An index
 * out of range throws.
 */
package com.garsatro.vpn

class ServersItemKey(
    private val key: (Server) -> Any,
    private val items: List<Server>
) : (Int) -> Any {
    override fun invoke(
        itemIndex: Int
    ): Any {
        return key(
            items[itemIndex]
        )
    }
}
