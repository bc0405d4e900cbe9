/*
 * Shows a dialog for an available update, downloads the package through Updater while writing
 * progress into AppModel, then installs the package or asks for install permission. AppModel holds
 * all the shared state. A non-null updateProgress means a download is running, which disables both
 * buttons and blocks dismissal. updateReady marks a finished download, so the next press reuses
 * the file instead of downloading again. A forced update hides "Later" and ignores dismissal.
 */
package com.garsatro.vpn

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import java.io.File

/** Диалог обновления. Обязательное обновление отложить нельзя. */
@Composable
fun UpdateDialog(m: AppModel) {
    // Nothing is drawn unless an update exists and updateShown is set.
    val u = m.update ?: return
    if (!m.updateShown) return
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Tapping outside or pressing back skips the update only when it is optional and no download
    // is running.
    AlertDialog(
        onDismissRequest = { if (!u.force && m.updateProgress == null) m.skipUpdate() },
        containerColor = C.bg2,
        title = { Text("Доступна версия ${u.name}", style = display(17)) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                if (u.notes.isNotBlank()) {
                    Text(u.notes, style = body(14, FontWeight.Medium, C.text2))
                }
                if (u.force) Text(
                    "Без обновления приложение может работать неправильно.",
                    style = body(13, FontWeight.Bold, C.warn),
                )

                // p is a fraction; 0.374 shows as 37% because toInt truncates.
                m.updateProgress?.let { p ->
                    LinearProgressIndicator(
                        progress = { p },
                        modifier = Modifier.fillMaxWidth(),
                        color = C.cyan, trackColor = C.surface2,
                    )
                    Text(
                        "Скачиваем… ${(p * 100).toInt()}%",
                        style = body(12, FontWeight.Medium, C.muted),
                    )
                }
                m.updateError?.let { ErrorBox(it) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = m.updateProgress == null,
                onClick = {
                    m.updateError = null
                    val ready = Updater.downloaded(ctx)
                    if (ready != null && m.updateReady) {
                        // Both a file from Updater.downloaded and the updateReady flag are needed,
                        // so a leftover file without the flag leads to a fresh download.
                        installOrAsk(ctx, m, ready)
                    } else {
                        // Setting progress before launch disables the button at once, so a second
                        // tap cannot start a parallel download.
                        m.updateProgress = 0f
                        scope.launch {
                            try {
                                // Each progress callback updates the model, which redraws the bar
                                // and percentage.
                                val f = Updater.download(ctx, u) { p -> m.updateProgress = p }
                                m.updateReady = true
                                installOrAsk(ctx, m, f)
                            } catch (e: Exception) {
                                // Any failure, including one thrown by installOrAsk, is shown in
                                // the dialog, and updateReady stays unchanged.
                                m.updateError = e.human
                            } finally {
                                // This runs on success and failure alike, hiding the bar and
                                // re-enabling the buttons.
                                m.updateProgress = null
                            }
                        }
                    }
                },
            ) {
                // The label shows whether the press will install or download.
                Text(if (m.updateReady) "Установить" else "Обновить",
                    style = body(15, FontWeight.ExtraBold, C.cyan))
            }
        },
        dismissButton = {
            if (!u.force) TextButton(enabled = m.updateProgress == null,
                onClick = { m.skipUpdate() }) { Text("Позже") }
        },
    )
}

private fun installOrAsk(ctx: Context, m: AppModel, f: File) {
    if (Updater.canInstall(ctx)) {
        Updater.install(ctx, f)
    } else {
        // Нет разрешения на установку: запоминаем намерение и просим разрешение.
        m.installPending = true
        m.say("Разрешите установку для NO-INET VPN и вернитесь, установка начнётся сама")
        // installPending and the message are set before the user leaves for the permission screen.
        Updater.askPermission(ctx)
    }
}
