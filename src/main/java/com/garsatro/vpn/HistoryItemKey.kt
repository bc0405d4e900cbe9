/*
 * Turns a key function of index and row into an index-only key function.
 */
package com.garsatro.vpn

class HistoryItemKey(private val key: (Int, Tx) -> Any, private val items: List<Tx>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
