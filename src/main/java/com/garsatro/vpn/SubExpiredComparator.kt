/*
 * Compares only the expired flag, so subscriptions with the same flag return zero and get no
 * further order.
 */
package com.garsatro.vpn

import kotlin.comparisons.compareValues

/**
 * Активные подписки (`expired == false`) выше истёкших: false < true,
 * поэтому `compareValues(a.expired, b.expired)` поднимает активные наверх.
 */
class SubExpiredComparator : Comparator<Sub> {
    override fun compare(a: Sub, b: Sub): Int = compareValues(a.expired, b.expired)
}
