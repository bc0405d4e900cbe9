/*
 * Represents a VPN server built from a JSON outbound, or a group whose exits sit in more and whose
 * fallbacks sit in spare. Lazy properties derive a label and whitelist flags, while id and same()
 * tell servers apart by name plus settings JSON.
 */
package com.garsatro.vpn

import org.json.JSONObject

/**
 * Сервер: обычно один outbound. Группа хранит пул exit в more,
 * запасные exit — в spare.
 */
data class Server(val name: String, val outbound: JSONObject, val more: List<JSONObject> = emptyList()) {
    /**
     * spare is mutable, so group is recomputed on every read.
     */
    val group: Boolean get() = more.isNotEmpty() || spare.isNotEmpty()
    val key: String by lazy { srvKey(name) }
    /**
     * Fixed at construction: a group becomes name|group, others name plus the settings JSON hash,
     * or the text null when settings is absent.
     */
    val id: String = name + "|" + (if (more.isNotEmpty()) "group" else outbound.optJSONObject("settings")?.toString()?.hashCode())
    /** Входит ли сервер в белый список (по имени). */
    val whitelist: Boolean by lazy { isWhitelist(name) }
    /** Белый список с «авто-выбором» в имени. */
    val autoLte: Boolean by lazy { whitelist && AUTO.containsMatchIn(name) }
    /** Запасные exit пула. */
    var spare: List<Server> = emptyList()
    /** Протокол · транспорт · защита из outbound. */
    val proto: String by lazy {
        val ss = outbound.optJSONObject("streamSettings")
        val net = ss?.optString("network")?.ifEmpty { null } ?: "tcp"
        val sec = ss?.optString("security")?.ifEmpty { null }
        // For vless, ws and tls this yields VLESS · WS · Tls, and a missing security is dropped.
        listOf(outbound.optString("protocol").uppercase(), net.uppercase(),
               sec?.replaceFirstChar { it.uppercase() })
            .filterNotNull().joinToString(" · ")
    }
    /** Ключи settings всех exit пула и самого outbound. */
    private fun keys(): Set<String?> =
        (more + outbound).map { it.optJSONObject("settings")?.toString() }.toSet()
    /** Тот же ли сервер: имя и совпадение набора ключей. */
    fun same(o: Server) = name == o.name && keys() == o.keys()
}
