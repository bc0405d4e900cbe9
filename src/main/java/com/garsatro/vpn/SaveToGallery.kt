/*
 * Saves a picture as a PNG under the given name and tells whether it worked. From Android 10 it
 * goes to the gallery (Pictures/GarsaTro) through MediaStore, which needs no permission; older
 * versions get it in the app's own Pictures folder, announced to the media scanner.
 */
package com.garsatro.vpn

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveToGallery(ctx: Context, bitmap: Bitmap, name: String): Boolean = withContext(Dispatchers.IO) {
    runCatching {
        if (Build.VERSION.SDK_INT >= 29) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/GarsaTro")
            }
            val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return@runCatching false
            ctx.contentResolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } ?: false
        } else {
            val file = File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name)
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                .also { MediaScannerConnection.scanFile(ctx, arrayOf(file.path), arrayOf("image/png"), null) }
        }
    }.getOrDefault(false)
}
