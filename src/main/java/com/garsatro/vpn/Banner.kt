package com.garsatro.vpn

/** Объявление (баннер). */
data class Banner(val id: String, val color: String, val title: String, val text: String, val button: String, val url: String)
