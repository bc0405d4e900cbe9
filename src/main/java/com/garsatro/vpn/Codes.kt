/*
 * Shows a modal dialog with a one-time login code whenever Codes.shown holds a value, and shows
 * nothing otherwise. The copy button passes the code to copySecret, then calls Codes.done and
 * shows a message through model.say. The other button only calls Codes.done. Tapping outside the
 * dialog does nothing, so it closes only through one of these two buttons.
 */
package com.garsatro.vpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* ---------- диалог входа по разовому коду ----- */

@Composable
fun CodeDialog(model: AppModel) {
    // collectAsState redraws the dialog whenever Codes.shown changes; a null value returns early,
    // so the dialog disappears once the code is cleared.
    val code = Codes.shown.collectAsState().value ?: return
    val ctx = LocalContext.current
    AlertDialog(
        onDismissRequest = { /* с кодом не выходим тапом мимо */ },
        confirmButton = {
            TextButton(onClick = {
                copySecret(ctx, code.code)
                Codes.done(ctx)
                model.say("Код скопирован")
            }) { GradText("Скопировать", body(15, FontWeight.Bold)) }
        },
        dismissButton = {
            TextButton(onClick = { Codes.done(ctx) }) {
                Text("Готово",
                    style = body(14, FontWeight.Bold, C.text2))
            }
        },
        title = {
            Text("Код для входа",
                style = body(17, FontWeight.ExtraBold))
        },
        containerColor = C.bg2,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Puts a space after the third character for readability, so "123456" becomes "123
                // 456"; a code of three characters or fewer just gets a trailing space.
                val pretty = code.code.take(3) + " " + code.code.drop(3)
                Box(gradCard(Modifier.fillMaxWidth(), 16.dp)
                        .padding(horizontal = 8.dp, vertical = 14.dp)) {
                    // maxLines = 1 keeps the grouped code on a single line.
                    Text(pretty, Modifier.fillMaxWidth().fit(),
                        maxLines = 1,
                        style = display(30, FontWeight.ExtraBold, C.cyan)
                            .copy(letterSpacing = 2.sp,
                                  textAlign = androidx.compose.ui.text.style.TextAlign.Center))
                }
                // When Codes.about returns an empty string, the extra caption line is left out.
                val title = Codes.about(code)
                if (title.isNotEmpty())
                    Text(title, style = body(14, FontWeight.Bold))
                Text("Входите не вы? Никому не говорите код и смените пароль "
                        + "в разделе «Безопасность».",
                    style = body(13, FontWeight.Medium, C.text2))
            }
        },
    )
}
