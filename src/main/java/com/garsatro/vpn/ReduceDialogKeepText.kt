/*
 * Renders the confirm label in a row, reading n at composition so the text follows the currently
 * chosen seat count.
 */
package com.garsatro.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.ReduceDialogKeepText(n: MutableIntState) {
    Text(
        "Оставить ${n.intValue}",
        style = body(15, FontWeight.ExtraBold, C.danger)
    )
}
