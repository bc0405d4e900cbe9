/*
 * Stores a ping in milliseconds, replacing any earlier value for id.
 */
package com.garsatro.vpn

/** Записывает измеренный пинг сервера в карту пингов. */
internal fun AppModel.recordPing(id: String, ms: Long) {
    pings[id] = ms
}
