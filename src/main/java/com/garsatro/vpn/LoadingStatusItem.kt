/*
 * Lazy-list item showing one InfoBox: a loading message while model.loading is true, otherwise
 * model.error, and if that is null a no-servers-yet message.
 */
package com.garsatro.vpn

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class LoadingStatusItem(
    private val model: AppModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        InfoBox(
            if (model.loading) "Загружаем серверы…" else model.error ?: "Серверов пока нет"
        )
    }
}
