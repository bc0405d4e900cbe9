/*
 * Renders the list card for the mode that sends all phone traffic through the VPN. The card shows
 * as selected while appsScreenModeValue(mode) is 0.
 */
package com.garsatro.vpn

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class AppsModeAllItem(
    private val ctx: Context,
    private val mode: MutableIntState,
    private val picked: MutableState<Set<String>>,
    private val query: MutableState<String>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ModeCard(
            selected = appsScreenModeValue(mode) == Prefs.ALL,
            title = "Всем приложениям",
            body = "Весь интернет телефона идёт через VPN. Ничего настраивать не нужно.",
            onClick = { appsScreenChoose(ctx, mode, picked, query, Prefs.ALL) },
        )
    }
}
