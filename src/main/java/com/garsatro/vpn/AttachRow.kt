/*
 * The attachments of a message being written: each picked file as a chip that removes it on tap,
 * and a button that opens the system file picker. Picked files are added to the caller's list as
 * Attach with their shown name and MIME type, read from the ContentResolver; the bytes are read
 * only when the message is sent.
 */
package com.garsatro.vpn

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

// Имя файла из провайдера; без него — последний сегмент адреса
private fun attachOf(ctx: Context, uri: Uri): Attach {
    val name = runCatching {
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }.getOrNull() ?: uri.lastPathSegment ?: "file"
    return Attach(uri, name, ctx.contentResolver.getType(uri) ?: "application/octet-stream")
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AttachRow(files: SnapshotStateList<Attach>) {
    val ctx = LocalContext.current
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        files += uris.map { attachOf(ctx, it) }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (f in files.toList()) Chip("${f.name}  ×", true) { files.remove(f) }
        Chip("+ Прикрепить файл", false) { pick.launch("*/*") }
    }
}
