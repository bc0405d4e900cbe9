/*
 * Wraps drawYear so that year stats render to a bitmap on demand.
 */
package com.garsatro.vpn

import android.content.Context
import android.graphics.Bitmap

internal class YearBitmapTask(private val ctx: Context, private val stats: YearStats) {
    suspend fun run(): Bitmap = drawYear(ctx, stats)
}
