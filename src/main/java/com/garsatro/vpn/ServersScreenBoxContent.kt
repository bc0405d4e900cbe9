/*
 * Renders the servers screen as one scrolling list. It shows a header, an optional status or
 * filter message, then the normal and white servers as two keyed sections. When both is true, the
 * filter value decides which section is hidden.
 */
package com.garsatro.vpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ServersScreenBoxContent(
    private val model: AppModel,
    private val fastState: MutableState<Boolean>,
    private val white: List<Server>,
    private val normal: List<Server>,
    private val liveName: String,
    private val both: Boolean,
    private val filterState: MutableIntState,
) {
    @Composable
    fun BoxScope.Content() {
        // Remembered so the scroll position survives recomposition and is shared with the
        // scroll-to-top action.
        val listState = rememberLazyListState()
        // Because the action is keyed on listState, OnTop gets the same instance until the list
        // state changes.
        OnTop(model, remember(listState) { ScrollToTopAction(listState) })
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding(),
            state = listState,
            contentPadding = PaddingValues(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The fixed keys head, empty, filter, h1 and h2 must never equal a server id, since
            // LazyColumn rejects duplicate keys.
            item(key = "head") {
                ServersScreenItemContent(
                    model = model,
                    white = white,
                    normal = normal,
                    liveName = liveName,
                    fast = fastState,
                )
            }
            // With no servers, a message appears only when deviceLimit is null and the model is
            // not detached. Otherwise this slot stays empty.
            if (model.servers.isNotEmpty() || (model.deviceLimit == null && !model.detached)) {
                if (model.servers.isEmpty() && model.start == Screen.LOGIN) {
                    item(key = "empty") { ServersEmptyContent(model)(this) }
                } else if (model.servers.isEmpty()) {
                    item(key = "empty") { ServersLoadingContent(model)(this) }
                } else if (both) {
                    // Both-filter mode.
                    item(key = "filter") { FilterRow(filterState)(this) }
                }
            }

            // A filter value of 2 hides the normal section, but only while both is true.
            if (normal.isNotEmpty() && (filterState.intValue != 2 || !both)) {
                if (both) {
                    item(key = "h1") {
                        NormalServersHeader(normal)(this)
                    }
                }
                // Rows are keyed by server id so animateItem can follow moves. Ids must therefore
                // be unique across both sections.
                items(
                    count = normal.size,
                    key = ServerListKey({ (it as Server).id }, normal),
                    contentType = ServerListContentType({ "s" }, normal),
                ) { index: Int ->
                    ServerRow(
                        model = model,
                        server = normal[index],
                        liveName = liveName,
                        modifier = Modifier.animateItem(),
                    )
                }
            }

            // A filter value of 1 hides this section when both is true. Unlike h1, the h2 header
            // shows even when both is false.
            if (white.isNotEmpty() && (filterState.intValue != 1 || !both)) {
                item(key = "h2") { WhiteServersHeader(model, white)(this) }
                items(
                    count = white.size,
                    key = ServerListKey({ (it as Server).id }, white),
                    contentType = ServerListContentType({ "s" }, white),
                ) { index: Int ->
                    ServerRow(
                        model = model,
                        server = white[index],
                        liveName = liveName,
                        modifier = Modifier.animateItem(),
                    )
                }
            }
        }
    }
}
