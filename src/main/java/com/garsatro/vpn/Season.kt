/*
 * Computes the holiday season from a date, and snow is Compose state, so composables reading it
 * recompose when it changes.
 */
package com.garsatro.vpn

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDate

/** Праздничный вид: декабрь и до 14 января включительно. */
object Season {
    var snow by mutableStateOf(true)

    /**
     * January 14 counts as in season, January 15 does not.
     */
    fun active(d: LocalDate = LocalDate.now()) =
        d.monthValue == 12 || (d.monthValue == 1 && d.dayOfMonth <= 14)

    /** Год сезона: в январе — прошлый. */
    fun year(d: LocalDate = LocalDate.now()) =
        if (d.monthValue == 1) d.year - 1 else d.year
}
