/*
 * The unlink, the confirmation and the reload run in order, so a failed unlink shows neither the
 * message nor a reload, and its exception goes through api into err.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableState

/** Unlinks a login provider and reloads the list; failures go to [err]. */
suspend fun unlinkProviderAction(m: AppModel, p: Provider, list: MutableState<List<Provider>?>, err: MutableState<String?>) {
    try {
        m.cab.unlink(p.id)
        m.say("${loginWaysCardName(p.id)} отвязан")
        loginWaysCardLoad(m, list, err)
    } catch (e: Exception) { err.value = api(e).message }
}
