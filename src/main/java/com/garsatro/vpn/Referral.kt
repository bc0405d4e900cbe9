/*
 * Immutable referral summary with two links, a code, counts, a percent string and amounts.
 */
package com.garsatro.vpn

data class Referral(
    val botLink: String,
    val siteLink: String,
    val code: String,
    val total: Int,
    val active: Int,
    val percent: String,
    val earned: Long,
    val earnedDays: Int,
    val available: Long
)
