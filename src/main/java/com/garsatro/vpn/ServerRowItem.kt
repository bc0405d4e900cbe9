/*
 * Item body for an index-based lazy list of servers: it takes the server at index i and draws a
 * ServerRow with a ServerPickAction as its click handler.
 */
package com.garsatro.vpn

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class ServerRowItem(
    private val items: List<Server>,
    private val model: AppModel,
    private val live: String,
    private val onClose: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // An index outside items throws, so i must come from the same list the item count was
        // taken from.
        val server = items[i]
        // Remembered per model, onClose and server, so a row keeps its handler across
        // recompositions.
        val onClick: () -> Unit = remember(model, onClose, server) { ServerPickAction(server, model, onClose) }
        ServerRow(
            model,
            server,
            live,
            Modifier,
            onClick
        )
    }
}
