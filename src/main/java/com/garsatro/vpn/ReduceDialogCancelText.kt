/*
 * Renders the dismiss label in a row: "Отмена" while the action can still run, "Закрыть" once can
 * is false.
 */
package com.garsatro.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.ReduceDialogCancelText(can: Boolean) {
    Text(
        if (can) "Отмена" else "Закрыть",
        style = body(15, FontWeight.Bold, C.text2)
    )
}
