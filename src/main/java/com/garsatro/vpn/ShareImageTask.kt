/*
 * Shares a bitmap as a fixed-named PNG, and any thrown failure becomes a short message through
 * model.say.
 */
package com.garsatro.vpn

import android.content.Context
import android.graphics.Bitmap

internal class ShareImageTask(private val ctx: Context, private val bitmap: Bitmap, private val model: AppModel) {
    suspend fun run() {
        runCatching { shareImage(ctx, bitmap, "no-inet-itogi.png") }
            .onFailure { model.say("Не получилось поделиться") }
    }
}
