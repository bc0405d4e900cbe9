/*
 * Shown when this phone can't use the subscription: either it was unbound (a button binds it again
 * through model.attach) or all places are taken (a button leads to the devices screen with a hint).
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
fun ConnectCard(model: AppModel, sub: Sub) {
    if (!model.detached && model.deviceLimit == null) return
    Column(Modifier.fillMaxWidth().glass(20.dp, C.warn.copy(alpha = 0.4f)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(if (model.detached) "Этот телефон отвязан от подписки" else "Все места в подписке заняты",
            style = body(15, FontWeight.ExtraBold))
        Text(if (model.detached) "VPN на нём не работает, пока вы не подключите его снова."
            else "Отвяжите ненужное устройство или докупите место.", style = body(12, FontWeight.Medium, C.text2))
        if (model.detached)
            GradButton("Подключить этот телефон", Modifier.fillMaxWidth(), icon = Ic.phone, loading = model.attaching) { model.attach() }
        else GhostButton("Устройства", Modifier.fillMaxWidth(), 44.dp, C.cyan) {
            model.openDevices("Освободите место для этого телефона: отвяжите ненужное устройство или докупите место.")
        }
    }
}
