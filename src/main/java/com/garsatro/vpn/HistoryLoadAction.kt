/*
 * Wraps the history screen's first load as a no-argument suspend function, so callers can launch
 * it without passing the shared model and screen states.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class HistoryLoadAction(
    private val model: AppModel,
    private val list: MutableState<List<Tx>?>,
    private val more: MutableState<Boolean>,
    private val page: MutableIntState,
    private val err: MutableState<String?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // List, more, page and err are the same state objects the screen reads.
        historyScreenLoad(model, list, more, page, err)
    }
}
