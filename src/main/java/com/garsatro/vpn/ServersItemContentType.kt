/*
 * Turns a per-server content-type function into an index-based one by reading items[index]. An
 * index out of range throws.
 */
package com.garsatro.vpn

class ServersItemContentType(
    private val contentType: (Server) -> Any,
    private val items: List<Server>
) : (Int) -> Any {
    override fun invoke(
        index: Int
    ): Any {
        return contentType(
            items[index]
        )
    }
}
