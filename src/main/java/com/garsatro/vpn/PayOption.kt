package com.garsatro.vpn

/** A concrete payment route. */
data class PayOption(
    val id: String,          // route id
    val title: String,       // route title
    val emoji: String,       // icon
    val desc: String?,       // per-route warning/description
)
