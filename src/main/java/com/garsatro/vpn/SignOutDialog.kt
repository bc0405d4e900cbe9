/*
 * The confirmation of «Выйти из аккаунта»: the cabinet sets confirmOut, this dialog asks, and only
 * «Выйти» runs the model's signOut (which keeps a key entered by hand, so the VPN stays usable
 * with it).
 */
package com.garsatro.vpn

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight

@Composable
fun SignOutDialog(model: AppModel, confirmOut: MutableState<Boolean>) {
    if (!confirmOut.value) return
    val ctx = LocalContext.current
    AlertDialog(
        onDismissRequest = { confirmOut.value = false },
        confirmButton = {
            TextButton(onClick = { confirmOut.value = false; model.signOut() }) {
                Text("Выйти", style = body(14, FontWeight.Bold, C.danger))
            }
        },
        dismissButton = {
            TextButton(onClick = { confirmOut.value = false }) {
                Text("Остаться", style = body(14, FontWeight.Bold, C.text2))
            }
        },
        title = { Text("Выйти из аккаунта?", style = display(17)) },
        text = {
            Text(
                if (Servers.manual(ctx) != null) "VPN отключится. Ключ, введённый вручную, останется на телефоне."
                else "VPN отключится. Подписка останется в аккаунте: войдите снова, чтобы пользоваться ей.",
                style = body(14, FontWeight.Medium, C.text2),
            )
        },
        containerColor = C.bg2,
    )
}
