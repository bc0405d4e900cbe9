/*
 * Sorts subscriptions by a base comparator, falling back to end date only on a tie.
 */
package com.garsatro.vpn

import kotlin.comparisons.compareValues

/**
 * Сначала базовый comparator; при равенстве — по `end` убыванием (свежие вперёд).
 */
class SubEndDescendingComparator(private val base: Comparator<Sub>) : Comparator<Sub> {
    override fun compare(a: Sub, b: Sub): Int =
        when (val c = base.compare(a, b)) {
            // Swapped arguments put later ends first.
            0 -> compareValues(b.end, a.end)
            else -> c
        }
}
