/*
 * Imports servers from a subscription URL or pasted key text, saves them and switches the model to
 * key-only mode.
 */
package com.garsatro.vpn

/**
 * Принимает ссылку подписки (http...) либо текст ключей,
 * по завершении зовёт done (ошибка — текст, успех — null).
 */
internal suspend fun AppModel.useKey(t: String, n: Int, done: (String?) -> Unit) {
    try {
        // Text starting with http is fetched, and an empty result becomes an ApiError that is
        // reported through done.
        val list = if (t.startsWith("http")) Servers.fetch(ctx, t) else Servers.parse(t)
            .ifEmpty { throw ApiError(0, "Не похоже на ключ. Скопируйте ссылку подписки из бота.") }
            .also { Servers.save(ctx, "", it) }
        servers.clear(); servers.addAll(list)
        // If session has changed since n was taken, the servers are kept, the mode switch is
        // skipped and done still gets null.
        if (n != session) { done(null); return }
        Guard.bind(ctx, 0); Servers.setManual(ctx, t)
        deviceLimit = null; error = null; keyOnly = true
        pick("")
        home(Screen.VPN)
        done(null)
    } catch (e: Exception) { done(e.human) }
}
