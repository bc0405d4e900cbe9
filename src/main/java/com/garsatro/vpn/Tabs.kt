package com.garsatro.vpn

// Экраны, которые показываются вкладками.
val TABS = setOf(Screen.VPN, Screen.SERVERS, Screen.CABINET, Screen.SUPPORT)
