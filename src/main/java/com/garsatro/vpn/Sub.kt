/*
 * Holds one subscription and derives its remaining days, expiry state and display strings from the
 * current clock.
 */
package com.garsatro.vpn

import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit

data class Sub(
    val id: Long,
    val title: String,
    val status: String,
    val isTrial: Boolean,
    val end: OffsetDateTime?,
    val deviceLimit: Int,
    val trafficUsed: Double,
    val trafficLimit: Double,
    val autopay: Boolean,
    val autopayDays: Int,
    val url: String?,
    val active: Boolean,
    val tariffId: String = ""
) {
    /**
     * Counts whole days until end, truncated and clamped at 0; a null end also gives 0.
     */
    val daysLeft: Long
        get() = if (end != null) ChronoUnit.DAYS.between(OffsetDateTime.now(), end).coerceAtLeast(0) else 0

    /**
     * An inactive subscription counts as expired even with a future end.
     */
    val expired: Boolean
        get() = !active || (end != null && end.isBefore(OffsetDateTime.now()))

    /**
     * Shows end in the device time zone with Russian month names, or a dash if end is null.
     */
    val endText: String
        get() = end?.atZoneSameInstant(java.time.ZoneId.systemDefault())
            ?.format(java.time.format.DateTimeFormatter.ofPattern("d MMMM yyyy", java.util.Locale("ru")))
            ?: "—"

    /**
     * A limit of 0 or less shows ∞; for example, 3.456 used of 50 gives 3.5 / 50 ГБ.
     */
    val trafficText: String
        get() = if (trafficLimit <= 0) "∞" else String.format(java.util.Locale.US, "%.1f / %.0f ГБ", trafficUsed, trafficLimit)
}
