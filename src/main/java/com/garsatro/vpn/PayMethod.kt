package com.garsatro.vpn

/** One payment method group (group = field `name`) + its choices. */
data class PayMethod(
    val id: String,
    val name: String,        // group name
    val min: Long,           // limits
    val max: Long,
    val options: List<PayOption>,
    val desc: String = "",   // warning/description
)
