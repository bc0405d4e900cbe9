/*
 * The server's country as a flag on a small tile, made from the two-letter code (regional
 * indicator letters). Without a known country the tile shows a globe, or the signal mark for an
 * LTE and whitelist server.
 */
package com.garsatro.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

@Composable
fun FlagBadge(name: String, cc: String?) {
    Box(Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(C.surface2), Alignment.Center) {
        if (cc != null && cc.all { it in 'A'..'Z' }) {
            // «RU» → 🇷🇺: каждая буква — свой символ-индикатор региона
            Text(cc.map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString(""), style = body(22))
        } else if (isWhitelist(name)) Icon2(Ic.signal, C.warn, 22.dp)
        else Icon2(Ic.globe, C.cyan, 22.dp)
    }
}
