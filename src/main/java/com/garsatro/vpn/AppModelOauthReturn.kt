/*
 * Finishes the OAuth return by either linking a provider or signing in, and passes the device_id
 * query value from the return Uri.
 */
package com.garsatro.vpn

import android.net.Uri

/** Завершает вход или привязку после возврата со страницы авторизации, ошибку сохраняет в oauthError. */
internal suspend fun AppModel.oauthReturn(link: Boolean, provider: String, code: String, state: String, u: Uri) {
    try {
        if (link) {
            cab.linkFinish(provider, code, state, u.getQueryParameter("device_id"))
            linkedAt = System.currentTimeMillis()
            say("Готово, способ входа привязан")
        } else {
            cab.oauthFinish(provider, code, state, u.getQueryParameter("device_id"))
            afterLogin()
        }
    } catch (e: Exception) {
        // Any failure becomes readable text for the UI instead of propagating.
        oauthError = e.human
    } finally {
        // Runs on success and on failure, so the busy marker is always cleared.
        oauthBusy = null
    }
}
