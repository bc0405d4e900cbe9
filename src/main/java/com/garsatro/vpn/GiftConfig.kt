/*
 * Gift settings: enabled flag, Long balance, available tariffs and payment methods.
 */
package com.garsatro.vpn

data class GiftConfig(
    val enabled: Boolean, val balance: Long,
    val tariffs: List<GiftTariff>, val methods: List<PayMethod>
)
