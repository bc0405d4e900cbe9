/*
 * The card modifiers the screens are built from. glass is the common card: a rounded, mostly opaque
 * dark surface with a thin border whose colour the caller may change (a warning card passes a warm
 * border). gradCard marks a highlighted block with the soft gradient. fit keeps a one-line text on
 * one line by scaling it down, but never below the given share of its size; past that the text is
 * cut by its own overflow setting.
 */
package com.garsatro.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.ceil

/** Стеклянная карточка: скругление, тёмный полупрозрачный фон и тонкая рамка цвета tint. */
fun Modifier.glass(radius: Dp, tint: Color = C.line, bg: Color = C.surface): Modifier {
    val shape = RoundedCornerShape(radius)
    return clip(shape).background(bg).border(1.dp, tint, shape)
}

/** Выделенная карточка: поверх фона мягкий градиент и рамка поярче. */
fun Modifier.gradCard(r: Dp): Modifier {
    val shape = RoundedCornerShape(r)
    return clip(shape).background(C.surface).background(C.gradSoft).border(1.dp, C.line2, shape)
}

/** Строка в одну линию: если не влезает по ширине, уменьшается, но не меньше чем до min. */
fun Modifier.fit(min: Float = 0.7f) = layout { measurable, c ->
    val need = measurable.maxIntrinsicWidth(Constraints.Infinity)
    if (!c.hasBoundedWidth || need <= c.maxWidth) {
        val p = measurable.measure(c)
        return@layout layout(p.width, p.height) { p.place(0, 0) }
    }
    // Меряем на ширину, которая после уменьшения совпадёт с доступной
    val s = maxOf(min, c.maxWidth.toFloat() / need)
    val p = measurable.measure(Constraints(maxWidth = (c.maxWidth / s).toInt()))
    val h = ceil(p.height * s).toInt().coerceIn(c.minHeight, c.maxHeight)
    layout(c.maxWidth, h) {
        p.placeWithLayer(0, 0) { scaleX = s; scaleY = s; transformOrigin = TransformOrigin(0f, 0f) }
    }
}
