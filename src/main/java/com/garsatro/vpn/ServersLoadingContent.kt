/*
 * Renders one info box whose text follows model.loading: a loading notice while it is true,
 * otherwise a prompt to refresh the subscription.
 */
package com.garsatro.vpn

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class ServersLoadingContent(
    private val model: AppModel
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {

        InfoBox(

            if (model.loading) {
                "Загружаем серверы…"
            } else {
                "Серверов пока нет. Нажмите «Обновить подписку»."
            }
        )
    }
}
