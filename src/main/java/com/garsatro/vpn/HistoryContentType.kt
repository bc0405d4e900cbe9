/*
 * Gives the history list an index-only content-type function.
 */
package com.garsatro.vpn

// All history rows share one content type (null); the item is still looked up by index.
class HistoryContentType(private val items: List<Tx>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Reading the row still throws if i is out of range.
        items[i]
        return null
    }
}
