/*
 * Labels the dismiss button: once info holds a message it reads "close", otherwise "cancel", in
 * bold secondary text.
 */
package com.garsatro.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

internal class BuyDevicesCancelLabel(
    private val info: MutableState<String?>
) {
    @Composable
    fun RowScope.Content() {
        Text(
            if (info.value != null) "Закрыть" else "Отмена",
            style = body(15, FontWeight.Bold, C.text2)
        )
    }
}
