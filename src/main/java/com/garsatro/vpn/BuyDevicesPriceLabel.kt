/*
 * Builds the confirm-button text from the current state, showing the total only when price data p
 * exists.
 */
package com.garsatro.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import org.json.JSONObject

internal class BuyDevicesPriceLabel(
    private val p: JSONObject?,
    private val total: Long,
    private val busy: MutableState<Boolean>
) {
    @Composable
    fun RowScope.Content() {
        Text(
            when {
                busy.value -> "Покупаем…"
                p != null -> "Докупить за ${rub(total)}"
                else -> "Докупить"
            },
            style = body(15, FontWeight.ExtraBold, if (p != null && !busy.value) C.cyan else C.muted)
        )
    }
}
