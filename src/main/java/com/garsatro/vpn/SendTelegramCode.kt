/*
 * Asks twofaSend for a code over the "telegram" channel and puts a status line into info.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableState

// Отправка кода в Telegram. Если сервер ответил via = "email", код ушёл на почту.
suspend fun sendTelegramCode(model: AppModel, challenge: MutableState<String?>, info: MutableState<String>) {
    // challenge must already be set, or the !! throws before any request.
    val sent = model.cab.twofaSend(challenge.value!!, "telegram")
    info.value = "Код отправлен в Telegram" + if (sent.str("via") == "email") " (пришёл на почту)" else ""
}
