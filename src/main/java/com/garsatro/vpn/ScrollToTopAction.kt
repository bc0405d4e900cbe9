/*
 * Scrolls a lazy list back to its first item; OnTop runs it when the tab is tapped again.
 */
package com.garsatro.vpn

import androidx.compose.foundation.lazy.LazyListState

internal class ScrollToTopAction(
    private val listState: LazyListState
) : suspend () -> Unit {
    override suspend fun invoke() {
        listState.animateScrollToItem(0)
    }
}
