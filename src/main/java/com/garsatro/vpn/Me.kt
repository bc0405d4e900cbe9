/*
 * User profile record whose balance stays in kopecks until it is read.
 */
package com.garsatro.vpn

import java.time.OffsetDateTime

data class Me(
    val id: Long,
    val name: String,
    val handle: String,
    /** Баланс в копейках */
    val balanceKop: Long,
    val email: String?,
    val emailVerified: Boolean,
    val telegramId: Long?,
    val created: OffsetDateTime? = null,
) {
    /**
     * A getter, so rub runs on every read and the text always follows balanceKop.
     */
    val balanceRub: String get() = rub(balanceKop)
}
