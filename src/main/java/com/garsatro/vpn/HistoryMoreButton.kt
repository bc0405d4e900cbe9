/*
 * Draws the full-width "show more" row at the end of the history list. A click hands the shared
 * scope, the paging states and the adding flag to historyScreenNext. Here adding is only read, to
 * show the button's loading spinner.
 */
package com.garsatro.vpn

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

class HistoryMoreButton(
    private val scope: CoroutineScope,
    private val model: AppModel,
    private val adding: MutableState<Boolean>,
    private val page: MutableIntState,
    private val list: MutableState<List<Tx>?>,
    private val more: MutableState<Boolean>,
    private val err: MutableState<String?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The 12dp padding sets this row apart from the history rows above it.
        Box(Modifier.padding(12.dp)) {
            GhostButton(
                "Показать ещё",
                Modifier.fillMaxWidth(),
                44.dp,
                color = C.cyan,
                loading = adding.value,
                onClick = {
                    historyScreenNext(scope, adding, model, page, list, more, err)
                },
            )
        }
    }
}
