/*
 * Renders the list card for the mode in which only marked apps use the VPN and everything else
 * goes direct. The card shows as selected while appsScreenModeValue(mode) is 2.
 */
package com.garsatro.vpn

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class AppsModeOnlyItem(
    private val ctx: Context,
    private val mode: MutableIntState,
    private val picked: MutableState<Set<String>>,
    private val query: MutableState<String>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ModeCard(
            selected = appsScreenModeValue(mode) == Prefs.ONLY,
            title = "Только отмеченным",
            body = "Отметьте, например, YouTube и Instagram. VPN будет только у них, всё остальное без него.",
            onClick = { appsScreenChoose(ctx, mode, picked, query, Prefs.ONLY) },
        )
    }
}
