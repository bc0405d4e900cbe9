/*
 * Runs the same history load as HistoryLoadAction, but in a form that takes a CoroutineScope, for
 * callers that pass one. The model, list, more, page and err states are all passed to
 * historyScreenLoad.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class HistoryScopedLoadAction(
    private val model: AppModel,
    private val list: MutableState<List<Tx>?>,
    private val more: MutableState<Boolean>,
    private val page: MutableIntState,
    private val err: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The state objects are captured when the action is built, so each call updates the same
        // screen state.
        historyScreenLoad(model, list, more, page, err)
    }
}
