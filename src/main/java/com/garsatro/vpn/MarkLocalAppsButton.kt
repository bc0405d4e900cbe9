/*
 * Renders one button that merges local into the picked set and saves it without calling choose
 * first, so save receives mode as it stands.
 */
package com.garsatro.vpn

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.MarkLocalAppsButton(rest: Int, context: Context, local: Set<String>, picked: MutableState<Set<String>>, mode: MutableIntState,) {
    // rest is only shown in the label and is never compared with local.
    GradButton(
        "Отметить банки и белые списки · $rest",
        Modifier.fillMaxWidth(),
        46.dp,
        icon = Ic.shield,
    ) {
        appsScreenSave(context, picked, mode, picked.value + local)
    }
}
