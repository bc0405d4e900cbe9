/*
 * Asks twofaSend for a code over the "email" channel, then sets a fixed status in info.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableState

// Отправка кода на почту.
suspend fun sendEmailCode(model: AppModel, challenge: MutableState<String?>, info: MutableState<String>) {
    model.cab.twofaSend(challenge.value!!, "email")
    info.value = "Код отправлен на почту"
}
