/*
 * Holds a percentage discount with an optional code, expiry and set of allowed periods, and
 * derives the price and display texts from them.
 */
package com.garsatro.vpn

import java.time.OffsetDateTime

data class Offer(val pct: Int, val code: String, val until: OffsetDateTime?, val periods: List<Int>?) {
    // без списка периодов скидка действует на любой срок
    fun fits(days: Int) = periods == null || days in periods
    /**
     * Integer division rounds the discount down: 9990 kop at 15% loses 1498 and costs 8492.
     */
    fun price(kop: Long, days: Int) = if (fits(days)) kop - kop * pct / 100 else kop
    val untilText get() =
        if (until != null) "до ${dayText(until, "d MMMM, HH:mm")}" else "до первой покупки"

    /**
     * An empty code leaves only the percentage.
     */
    val title get() =
        "Скидка $pct%" + if (code.isNotEmpty()) " по промокоду $code" else ""

    val note get() =
        if (periods == null) "На одну покупку или продление"
        else "Только на ${periods.joinToString(" или ") { periodLabel(it) }}"
}
