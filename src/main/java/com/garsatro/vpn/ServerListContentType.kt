/*
 * Maps a list index to the content type of the server at that index in items.
 */
package com.garsatro.vpn

internal class ServerListContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Server>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
