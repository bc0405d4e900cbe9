/*
 * Renders the list card for the mode in which marked apps, such as banks or shops, bypass the VPN.
 * The card shows as selected while appsScreenModeValue(mode) is 1.
 */
package com.garsatro.vpn

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class AppsModeExceptItem(
    private val ctx: Context,
    private val mode: MutableIntState,
    private val picked: MutableState<Set<String>>,
    private val query: MutableState<String>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ModeCard(
            selected = appsScreenModeValue(mode) == Prefs.EXCEPT,
            title = "Всем, кроме отмеченных",
            body = "Отметьте банки, Госуслуги, магазины и другие приложения, которые не открываются с VPN. Они пойдут без него.",
            onClick = { appsScreenChoose(ctx, mode, picked, query, Prefs.EXCEPT) },
        )
    }
}
