/*
 * Reads the phone's connectivity for Wi-Fi and online checks, and fake is a shared override for
 * wifi() only.
 */
package com.garsatro.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

// Общее состояние сети телефона.
object Net {
    // Подключён ли телефон к Wi-Fi или Ethernet; при ошибке — нет.
    fun wifi(ctx: Context): Boolean {
        // A non-null fake is returned without querying the system.
        fake?.let { return it }
        return try {
            val cm = ctx.getSystemService(ConnectivityManager::class.java)
            // No active network or no capabilities counts as not Wi-Fi.
            val net = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(net) ?: return false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        } catch (_: Throwable) { false }
    }

    // Есть ли вообще активная сеть; при ошибке считаем, что есть.
    fun online(ctx: Context): Boolean = try {
        // Unlike wifi(), this ignores fake and reports online when the query fails.
        ctx.getSystemService(ConnectivityManager::class.java).activeNetwork != null
    } catch (_: Throwable) { true }

    /**
     * User-facing Russian notice that whitelist servers work only over mobile internet.
     */
    const val ONLY_MOBILE = "Серверы для белых списков работают только на мобильном интернете. Выключите Wi-Fi или выберите обычный сервер."

    // Подменяет результат wifi(); null — читается реальное состояние сети.
    var fake: Boolean? = null
}
