/*
 * Holds the fixed dark palette as Compose colours and two gradients that the UI references by
 * name. The colours are ARGB literals, so the top byte is alpha: surface at 0xE0 is mostly opaque,
 * while line at 0x1F is a faint overlay.
 */
package com.garsatro.vpn

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// Палитра (тёмная).
object C {
    val bg = Color(0xFF05070D)
    val bg2 = Color(0xFF090D18)
    val surface = Color(0xE00D1424)
    val surface2 = Color(0x8C1A243E)
    val line = Color(0x1F78A0FF)
    val line2 = Color(0x3878A0FF)
    val text = Color(0xFFEEF3FF)
    val text2 = Color(0xFFB6C2DC)
    val muted = Color(0xFF7D8AA8)
    val cyan = Color(0xFF22D3EE)
    val blue = Color(0xFF3B82F6)
    val indigo = Color(0xFF6366F1)
    val ok = Color(0xFF34D399)
    val warn = Color(0xFFFBBF24)
    val danger = Color(0xFFF87171)
    val onGrad = Color(0xFF04121A)

    val grad = Brush.linearGradient(listOf(Color(0xFF38B6CC), Color(0xFF4F8FD9), Color(0xFF7580D6)))
    /**
     * gradSoft's stops have low alpha, so it only tints whatever is drawn beneath it.
     */
    val gradSoft = Brush.linearGradient(listOf(Color(0x2922D3EE), Color(0x1A3B82F6), Color(0x246366F1)))
}
