/*
 * The app's settings, opened from the cabinet menu ("Приложения без VPN, уведомления,
 * обновления") and from the inbox: the way to the split-tunnelling screen, starting VPN with the
 * phone (the autostart flag BootReceiver reads), the "always on" channel with the notification
 * checks and delivery test (CodesCard, NotifyCard), one switch per kind of notice that Events,
 * Checks and Ping send (the n_* flags, on by default), and the update check.
 */
package com.garsatro.vpn

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun SettingsScreen(model: AppModel) {
    val ctx = LocalContext.current
    Page(model, "Настройки") {
        SectionLabel("VPN")
        Column(Modifier.fillMaxWidth().glass(20.dp)) {
            MenuRow(SettingsIcons.Apps, "Приложения без VPN", subtitle = when (Prefs.splitMode(ctx)) {
                Prefs.EXCEPT -> "Все, кроме отмеченных"
                Prefs.ONLY -> "Только отмеченные"
                else -> "VPN для всех приложений"
            }, last = true, action = { model.go(Screen.APPS) })
        }
        Column(Modifier.fillMaxWidth().glass(20.dp).padding(horizontal = 16.dp, vertical = 8.dp)) {
            PrefSwitch(Prefs.AUTOSTART, false, "Включать при запуске телефона", "После перезагрузки VPN включится сам")
        }
        SectionLabel("Уведомления")
        CodesCard(model)
        Column(Modifier.fillMaxWidth().glass(20.dp).padding(horizontal = 16.dp, vertical = 8.dp)) {
            PrefSwitch(Prefs.N_SUB, true, "Подписка", "Скоро закончится или закончилась")
            PrefSwitch(Prefs.N_MONEY, true, "Баланс", "Пополнения счёта")
            PrefSwitch(Prefs.N_DEV, true, "Устройства", "Подключено или удалено устройство, сменён ключ")
            PrefSwitch(Prefs.N_TICKET, true, "Поддержка", "Ответы на обращения")
            PrefSwitch(Prefs.N_NEWS, true, "Новости и обновления", "Объявления и новые версии приложения")
        }
        SectionLabel("Обновления")
        UpdateRow(model)
        GhostButton("Проверить обновления", Modifier.fillMaxWidth(), 46.dp, C.text2, Ic.refresh) { model.checkUpdate(manual = true) }
    }
}

// Переключатель одного флага Prefs
@Composable
private fun PrefSwitch(key: String, def: Boolean, title: String, text: String) {
    val ctx = LocalContext.current
    var on by remember { mutableStateOf(Prefs.flag(ctx, key, def)) }
    SwitchRow(title, text, on) { on = it; Prefs.setFlag(ctx, key, it) }
}
