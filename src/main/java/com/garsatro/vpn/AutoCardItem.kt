/*
 * Lazy-list item that draws AutoCard with the live text and, on click, calls pick with an empty
 * server id.
 */
package com.garsatro.vpn

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class AutoCardItem(
    private val model: AppModel,
    private val live: String,
    private val onClose: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Keyed on model and onClose, so recompositions reuse the same click lambda until either
        // of them changes.
        val onClick: () -> Unit = remember(model, onClose) { { pick(model, onClose, "") } }
        AutoCard(model, live, onClick)
    }
}
