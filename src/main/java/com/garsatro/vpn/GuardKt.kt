@file:JvmName("GuardKt")

package com.garsatro.vpn

// При wifi убираем серверы с пометкой whitelist.
fun List<Server>.allowed(wifi: Boolean): List<Server> =
    if (wifi) filterNot { it.whitelist } else this
