/*
 * Message boxes inside a screen. ErrorBox shows an error in red and draws nothing for null, so a
 * screen can pass its error state as it is. InfoBox is the calm grey note for empty lists and
 * hints, and Spinner is the centred wait indicator for a block still loading.
 */
package com.garsatro.vpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun Note(icon: ImageVector, tint: Color, text: String, textColor: Color) {
    Row(
        Modifier.fillMaxWidth().glass(16.dp, tint.copy(alpha = 0.3f)).padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon2(icon, tint, 18.dp)
        Text(text, style = body(13, FontWeight.Medium, textColor))
    }
}

@Composable
fun ErrorBox(text: String?) {
    if (text != null) Note(Ic.alert, C.danger, text, C.danger)
}

@Composable
fun InfoBox(text: String) = Note(Ic.info, C.cyan, text, C.text2)

@Composable
fun Spinner() {
    Box(Modifier.fillMaxWidth().padding(16.dp), Alignment.Center) { CircularProgressIndicator(color = C.cyan) }
}
