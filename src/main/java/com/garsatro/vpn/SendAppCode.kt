/*
 * Asks twofaSend for a code over the "app" channel and shows the user a hint in info.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableState

// Отправка кода в приложение на другом телефоне.
suspend fun sendAppCode(model: AppModel, challenge: MutableState<String?>, info: MutableState<String>) {
    // challenge must already be set, or the !! throws here.
    model.cab.twofaSend(challenge.value!!, "app")
    info.value = "Код отправлен в приложение на другом телефоне. Нет уведомления? Откройте приложение там."
}
