/*
 * Use without an account: the KEY screen takes a subscription link or connection keys, pasted as
 * text, and hands them to AppModel.useKey, which loads the servers and goes to VPN, or answers
 * with the reason it failed. A key kept on the phone can be removed here (AppModel.removeKey).
 */
package com.garsatro.vpn

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Ввод ключа подписки и его удаление
@Composable
fun KeyScreen(m: AppModel) {
    val ctx = LocalContext.current
    var key by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    Page(m, "Ключ подписки") {
        Text(
            "Вставьте ссылку подписки из бота или ключи vless://, trojan://, ss://. Серверы появятся на экране VPN.",
            style = body(14, FontWeight.Medium, C.text2),
        )
        Field(key, { key = it; err = null }, "Ключ или ссылка подписки", "https://…")
        ErrorBox(err)
        GradButton("Подключить", Modifier.fillMaxWidth(), 50.dp, Ic.key, loading = busy, enabled = key.isNotBlank()) {
            busy = true
            m.useKey(key) { busy = false; err = it }
        }
        // ключ уже сохранён на телефоне — его можно убрать
        if (m.keyOnly || Servers.manual(ctx) != null) {
            GhostButton("Удалить ключ с телефона", Modifier.fillMaxWidth(), 46.dp, C.danger) { m.removeKey() }
        }
    }
}
