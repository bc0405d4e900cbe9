/*
 * Fills a Compose state with a subscription's connection link and tells the user through the model
 * when no link could be found.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableState

suspend fun loadConnectionLink(sub: Sub?, model: AppModel, linkState: MutableState<String?>) {
    linkState.value = linkOf(sub, model)
    if (linkState.value == null) model.say("Не удалось получить ссылку")
}

private suspend fun linkOf(sub: Sub?, model: AppModel): String? =
    if (sub?.url != null) sub.url
    else if (sub != null) runCatching { model.cab.connectionLink(sub.id) }.getOrNull()
    else null
