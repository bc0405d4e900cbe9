/*
 * Updater finds the offered AppUpdate on the app's site (the same mirrors as the promo periods),
 * downloads it into the cache with progress, refuses a file whose SHA-256 differs from the offer,
 * and installs it through the FileProvider or opens the install-permission screen.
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
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

// Самообновление: версия с сайта, загрузка со сверкой sha256, установка.
object Updater {
    private fun file(ctx: Context) = File(ctx.cacheDir, "update.apk")
    private fun part(ctx: Context) = File(ctx.cacheDir, "update.apk.part")

    /** Предлагаемая версия; без ответа зеркал — ошибка связи. */
    suspend fun latest(): AppUpdate {
        val o = siteJson("api/app-update.php") ?: throw ApiError(0, "Нет связи с сервером. Проверьте интернет.")
        return AppUpdate(o.optInt("code"), o.str("name"), o.str("url"), o.str("sha256"),
            o.str("notes"), o.optBoolean("force"))
    }

    /** Скачанный файл, если он есть. */
    fun downloaded(ctx: Context): File? = file(ctx).takeIf { it.isFile && it.length() > 0 }

    fun cleanup(ctx: Context) { file(ctx).delete(); part(ctx).delete() }

    /** Скачивает u.url; progress — доля 0..1. Файл с другим sha256 удаляется. */
    suspend fun download(ctx: Context, u: AppUpdate, progress: (Float) -> Unit): File = withContext(Dispatchers.IO) {
        cleanup(ctx)
        val tmp = part(ctx)
        val sha = MessageDigest.getInstance("SHA-256")
        http.newCall(Request.Builder().url(u.url).build()).execute().use { r ->
            if (!r.isSuccessful) throw ApiError(r.code, "Не удалось скачать обновление (${r.code})")
            val body = r.body ?: throw ApiError(0, "Не удалось скачать обновление")
            val total = body.contentLength()
            var got = 0L
            body.byteStream().use { inp ->
                tmp.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = inp.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n); sha.update(buf, 0, n)
                        got += n
                        if (total > 0) progress((got.toFloat() / total).coerceIn(0f, 1f))
                    }
                }
            }
        }
        val hex = sha.digest().joinToString("") { "%02x".format(it) }
        // Не совпала контрольная сумма — файл не ставим.
        if (!hex.equals(u.sha256.trim(), ignoreCase = true)) {
            tmp.delete()
            throw ApiError(0, "Файл обновления повреждён. Попробуйте ещё раз.")
        }
        val f = file(ctx)
        if (!tmp.renameTo(f)) throw ApiError(0, "Не удалось сохранить обновление")
        f
    }

    fun canInstall(ctx: Context): Boolean = ctx.packageManager.canRequestPackageInstalls()

    fun install(ctx: Context, f: File) {
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", f)
        ctx.startActivity(Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Экран системы «Установка неизвестных приложений» для нас. */
    fun askPermission(ctx: Context) {
        ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + ctx.packageName))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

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
