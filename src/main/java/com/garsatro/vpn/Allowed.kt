package com.garsatro.vpn

// При wifi убираем серверы с пометкой whitelist.
fun allowed(list: List<Server>, wifi: Boolean): List<Server> =
    if (wifi) list.filterNot { it.whitelist } else list
