/*
 * Why VPN is closed on this phone and the way out: a detached phone (its subscription was switched
 * off here) is connected again through AppModel.attach; a subscription with every place taken
 * leads to the device list to free one. A key without an account has no device list, so the card
 * only tells to ask the key's owner.
 */
package com.garsatro.vpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun DeviceLimitCard(model: AppModel) {
    val lim = model.deviceLimit
    Column(
        Modifier.fillMaxWidth().glass(20.dp, C.warn.copy(alpha = 0.4f)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(if (model.detached) "Телефон отвязан от подписки" else "Все места в подписке заняты", style = body(15, FontWeight.ExtraBold))
        Text(
            when {
                model.detached -> "VPN на нём выключен. Подключите телефон снова, и серверы вернутся."
                lim != null && lim.limit > 0 -> "Занято ${lim.used} из ${lim.limit}. Удалите старое устройство или добавьте место."
                else -> "Удалите старое устройство или добавьте место."
            } + if (!model.detached && !model.api.loggedIn) " Попросите об этом владельца ключа." else "",
            style = body(13, FontWeight.Medium, C.text2),
        )
        if (model.detached) GradButton("Подключить этот телефон", Modifier.fillMaxWidth(), 46.dp, Ic.phone, loading = model.attaching) { model.attach() }
        else if (model.api.loggedIn) GradButton("Освободить место", Modifier.fillMaxWidth(), 46.dp, Ic.phone) { model.openDevices() }
    }
}
