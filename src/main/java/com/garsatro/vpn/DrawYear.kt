/*
 * Draws the year summary as a picture to save or share (1080 × 1350): the dark background with the
 * brand gradient stripe, the year and the user's name, then the four figures of YearStats (days,
 * traffic, devices, friends) with their captions, in the app's font.
 */
package com.garsatro.vpn

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.res.ResourcesCompat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun drawYear(ctx: Context, s: YearStats): Bitmap = withContext(Dispatchers.Default) {
    val w = 1080f
    val h = 1350f
    val bmp = Bitmap.createBitmap(w.toInt(), h.toInt(), Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    c.drawColor(C.bg2.toArgb())
    c.drawRect(0f, 0f, w, 28f, Paint().apply {
        shader = LinearGradient(0f, 0f, w, 0f, intArrayOf(0xFF38B6CC.toInt(), 0xFF4F8FD9.toInt(), 0xFF7580D6.toInt()),
            null, Shader.TileMode.CLAMP)
    })
    // без шрифта приложения рисуем системным
    val font = runCatching { ResourcesCompat.getFont(ctx, R.font.manrope) }.getOrNull() ?: Typeface.DEFAULT
    fun paint(size: Float, color: Int, bold: Boolean) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size
        this.color = color
        typeface = Typeface.create(font, if (bold) Typeface.BOLD else Typeface.NORMAL)
    }
    c.drawText("Итоги ${s.year}", 80f, 210f, paint(104f, C.text.toArgb(), true))
    c.drawText(s.name, 80f, 300f, paint(50f, C.text2.toArgb(), false))
    s.since?.takeIf { it.isNotEmpty() }?.let { c.drawText("С нами с $it", 80f, 365f, paint(38f, C.muted.toArgb(), false)) }
    val figures = listOf(
        "${s.days}" to plural(s.days, "день с нами", "дня с нами", "дней с нами"),
        String.format(Locale("ru"), "%.1f ГБ", s.gb) to "трафика через VPN",
        "${s.devices}" to plural(s.devices, "устройство", "устройства", "устройств"),
        "${s.friends}" to plural(s.friends, "друг по приглашению", "друга по приглашению", "друзей по приглашению"),
    )
    figures.forEachIndexed { i, (value, caption) ->
        val y = 540f + i * 190f
        c.drawText(value, 80f, y, paint(112f, C.cyan.toArgb(), true))
        c.drawText(caption, 80f, y + 62f, paint(40f, C.text2.toArgb(), false))
    }
    c.drawText("GarsaTro VPN", 80f, h - 80f, paint(42f, C.muted.toArgb(), true))
    bmp
}
