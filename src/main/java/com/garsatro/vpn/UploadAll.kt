/*
 * Uploads a ticket's attachments one after another through Cabinet.upload and returns the media
 * items the new ticket or reply carries. A file that can't be read or sent stops the whole send.
 */
package com.garsatro.vpn

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun uploadAll(ctx: Context, model: AppModel, files: List<Attach>): List<JSONObject> =
    files.map { f ->
        val bytes = withContext(Dispatchers.IO) {
            ctx.contentResolver.openInputStream(f.uri)?.use { it.readBytes() }
        } ?: throw ApiError(0, "Не удалось прочитать файл «${f.name}»")
        model.cab.upload(bytes, f.name, f.mime)
    }
