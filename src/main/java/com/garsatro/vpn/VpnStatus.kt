/*
 * The VPN's live state, shared by the service that drives the tunnel and the screens that show it.
 * XrayVpnService writes state, the last error, the connected server's name and the moment the
 * tunnel came up; the UI, the model and the background checks read and collect them.
 */
package com.garsatro.vpn

import kotlinx.coroutines.flow.MutableStateFlow

enum class VpnState { OFF, CONNECTING, ON }

// Общее состояние VPN: пишет сервис, читают экраны и фоновые проверки.
object VpnStatus {
    val state = MutableStateFlow(VpnState.OFF)
    // последняя ошибка включения; null — ошибки нет
    val error = MutableStateFlow<String?>(null)
    // имя сервера, через который идёт туннель
    val serverName = MutableStateFlow<String?>(null)
    // elapsedRealtime момента подключения
    @Volatile var since = 0L
}
