/*
 * Decodes in two passes: bounds first to choose a power-of-two sample size, then the real bitmap.
 */
package com.garsatro.vpn

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import okhttp3.Request

// Скачивает картинку общим с API клиентом и декодирует её, уменьшая ширину до 1600; при любой ошибке — null.
suspend fun netImageBitmap(url: String): ImageBitmap? = runCatching {
    // use closes the response; a failed status or a declared body over 12 MB yields null.
    val bytes = http.newCall(Request.Builder().url(url).build()).execute().use { r ->
        if (!r.isSuccessful || (r.body?.contentLength() ?: 0) > 12_000_000) null else r.body?.bytes()
    } ?: return@runCatching null
    val opts = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
    android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
    opts.inSampleSize = 1
    // Width 5000 gives sample 4, since 5000 and 2500 exceed 1600 but 1250 does not.
    while (opts.outWidth / opts.inSampleSize > 1600) opts.inSampleSize *= 2
    opts.inJustDecodeBounds = false
    android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)?.asImageBitmap()
}.getOrNull()
