/*
 * Resolves a subscription to its link and loads its servers.
 */
package com.garsatro.vpn

/** Берёт ссылку подписки выбранной записи (при отсутствии — с сервера) и грузит серверы. */
internal suspend fun AppModel.pickSub(sub: Sub) {
    // A stored url skips the network call, and a failed lookup returns silently.
    val link = sub.url ?: runCatching { cab.connectionLink(sub.id) }.getOrNull() ?: return
    loadServers(link, sub.id)
}
