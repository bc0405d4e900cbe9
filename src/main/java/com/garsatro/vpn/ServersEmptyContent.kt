/*
 * Shows the placeholder for a list with no servers: an info message and then the guest action
 * buttons, stacked with 12 dp between them.
 */
package com.garsatro.vpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

class ServersEmptyContent(
    private val model: AppModel
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {

        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {

            InfoBox("Серверы появятся, когда вы войдёте в аккаунт или добавите ключ подписки.")

            GuestButtons(model)
        }
    }
}
