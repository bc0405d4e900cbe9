/*
 * Adapts a per-server key function to lookup by list index in items.
 */
package com.garsatro.vpn

internal class ServerListKey(
    private val key: (Any?) -> Any,
    private val items: List<Server>
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
