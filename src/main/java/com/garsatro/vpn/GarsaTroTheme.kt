/*
 * Holds the app's Compose theme and its two text styles. GarsaTroTheme puts the dark palette from
 * C into MaterialTheme, so material parts (dialogs, switches, fields) match the screens. body and
 * display build TextStyles in Manrope: the font is one variable file, and each FontWeight sets its
 * weight axis, so a single resource serves every weight the screens ask for.
 */
package com.garsatro.vpn

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

// Manrope: один вариативный файл, насыщенность задаёт ось wght
private val Manrope = FontFamily(listOf(400, 500, 600, 700, 800).map { Font(R.font.manrope, FontWeight(it)) })

/** Цвета окна под экранами. */
object WindowColors {
    val BG = C.bg
}

/** Основной текст: размер в sp, насыщенность и цвет. */
fun body(size: Int, weight: FontWeight = FontWeight.Medium, color: Color = C.text) =
    TextStyle(color = color, fontSize = size.sp, fontWeight = weight, fontFamily = Manrope)

/** Заголовки: тот же шрифт, жирнее и плотнее. */
fun display(size: Int, weight: FontWeight = FontWeight.ExtraBold, color: Color = C.text) =
    TextStyle(color = color, fontSize = size.sp, fontWeight = weight, fontFamily = Manrope,
        letterSpacing = (-0.02).em, lineHeight = (size * 1.2).sp)

@Composable
fun GarsaTroTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = C.cyan, onPrimary = C.onGrad, secondary = C.blue, tertiary = C.indigo,
            background = C.bg, onBackground = C.text, surface = C.bg2, onSurface = C.text,
            onSurfaceVariant = C.text2, outline = C.line2, error = C.danger,
        ),
        // текст без явного стиля тоже набирается Manrope
        typography = Typography(
            bodyLarge = body(15), bodyMedium = body(14), bodySmall = body(12),
            labelLarge = body(14, FontWeight.Bold),
        ),
        content = content,
    )
}
