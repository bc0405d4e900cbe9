/*
 * A text button that calls onClose directly and draws BuyDevicesCancelLabel with the same info
 * state, so its wording follows that state.
 */
package com.garsatro.vpn

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class BuyDevicesCancelButton(
    private val onClose: () -> Unit,
    private val info: MutableState<String?>
) {
    @Composable
    fun Content() {
        TextButton(
            onClose
        ) {
            BuyDevicesCancelLabel(info).apply { Content() }
        }
    }
}
