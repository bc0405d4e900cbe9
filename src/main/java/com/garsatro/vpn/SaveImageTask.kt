/*
 * Saves a bitmap to the gallery under a year-stamped PNG name, then reports success or failure
 * through model.say.
 */
package com.garsatro.vpn

import android.content.Context
import android.graphics.Bitmap

internal class SaveImageTask(private val model: AppModel, private val ctx: Context, private val bitmap: Bitmap) {
    suspend fun run() {
        val ok = saveToGallery(ctx, bitmap, "no-inet-itogi-" + Season.year() + ".png")
        model.say(if (ok) "Сохранено в галерею" else "Не получилось сохранить")
    }
}
