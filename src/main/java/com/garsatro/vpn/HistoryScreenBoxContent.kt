/*
 * Draws the history screen from state holders owned by the caller: a header with a back action, an
 * error box, then a spinner, a retry button, an empty-list notice or a paged list. Loading is done
 * by HistoryLoadAction and the load-more footer, which write into the same holders, so this content
 * recomposes. A null list means no page has arrived yet.
 */
package com.garsatro.vpn

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.rememberScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each holder is handed on to HistoryLoadAction or HistoryMoreButton, so the screen and the loaders read
 * and write the same state.
 */
internal class HistoryScreenBoxContent(
    private val model: AppModel,
    private val scope: CoroutineScope,
    private val errState: MutableState<String?>,
    private val listState: MutableState<List<Tx>?>,
    private val moreState: MutableState<Boolean>,
    private val pageState: MutableIntState,
    private val addingState: MutableState<Boolean>,
) {
    @Composable
    fun BoxScope.Content() {
        Column(
            Modifier
                .fillMaxSize()
                // scroll state that consumes no delta
                .scrollable(rememberScrollableState { 0f }, Orientation.Vertical)
                .systemBarsPadding()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Header("История операций", onBack = { model.back() })
            ErrorBox(errState.value)
            if (listState.value == null) {
                // With no list and no error, a load is taken to be running; once an error is set,
                // the spinner gives way to the retry button.
                if (errState.value == null)
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = C.cyan
                    )
                else
                    GhostButton(
                        text = "Загрузить ещё раз",
                        modifier = Modifier.fillMaxWidth(),
                        icon = Ic.refresh,
                        onClick = {
                            errState.value = null
                            scope.launch {
                                // The error was cleared just before this launch, so the spinner
                                // shows until the load stores a list or a new error.
                                HistoryLoadAction(
                                    model,
                                    listState,
                                    moreState,
                                    pageState,
                                    errState
                                )()
                            }
                        })
            } else {
                // The null check above guarantees a list here; an empty list means loading
                // finished with no entries.
                val list = listState.value!!
                if (list.isEmpty()) InfoBox("Операций пока нет")
                else
                    LazyColumn(
                        Modifier
                            .fillMaxWidth()
                            .glass(20.dp)
                    ) {
                        // The list is read again inside the builder, so the count, content types
                        // and content all come from one snapshot.
                        val items = listState.value!!
                        // Keys are null, so items are identified by their index.
                        items(
                            items.size,
                            null,
                            HistoryContentType(items),
                            historyItemContent(items)
                        )
                        // The footer is added only while moreState is true; it gets every shared
                        // holder so it can load the next page and update the list.
                        if (moreState.value) item {
                            HistoryMoreButton(
                                scope,
                                model,
                                addingState,
                                pageState,
                                listState,
                                moreState,
                                errState
                            )(this)
                        }
                    }
            }
        }
    }
}
