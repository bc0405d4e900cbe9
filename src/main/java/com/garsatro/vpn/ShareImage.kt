/*
 * Shares a picture: it is written as a PNG under the given name into the app's cache and handed to
 * the system share sheet through the app's FileProvider, with read access for the chosen app.
 */
package com.garsatro.vpn

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun shareImage(ctx: Context, bitmap: Bitmap, name: String) {
    val file = File(ctx.cacheDir, name)
    withContext(Dispatchers.IO) { file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    val uri = FileProvider.getUriForFile(ctx, "com.garsatro.vpn.files", file)
    val send = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    ctx.startActivity(Intent.createChooser(send, "Поделиться итогами"))
}
