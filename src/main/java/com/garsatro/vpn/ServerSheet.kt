/*
 * The server picker the VPN screen's server card opens: a bottom sheet with the subscription
 * switch, auto-select, then the regular servers and the LTE and whitelist servers under their
 * titles. Every choice goes through pick, which hands the id to AppModel.choose (the tunnel
 * restarts only when it runs on another server) and closes the sheet. An empty list shows the
 * loading or error note instead.
 */
package com.garsatro.vpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp

// Выбор сервера (пустой id — авто-выбор), затем лист закрывается
internal fun pick(m: AppModel, onClose: () -> Unit, id: String) {
    m.choose(id)
    onClose()
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServerSheet(m: AppModel, onClose: () -> Unit) {
    val live = VpnStatus.serverName.collectAsState().value.orEmpty()
    val (white, normal) = m.servers.toList().partition { it.whitelist }
    ModalBottomSheet(onClose, containerColor = C.bg2) {
        LazyColumn(
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item { SubSwitchItem(m)(this) }
            if (m.servers.isEmpty()) item { LoadingStatusItem(m)(this) }
            else item { AutoCardItem(m, live, onClose)(this) }
            if (normal.isNotEmpty()) item { NormalGroupTitleItem(normal)(this) }
            items(normal.size, ServersItemKey({ it.id }, normal), ServersItemContentType({ "s" }, normal)) {
                ServerRowItem(normal, m, live, onClose)(this, it)
            }
            if (white.isNotEmpty()) item { WhiteGroupTitleItem(white, m)(this) }
            items(white.size, ServersItemKey({ it.id }, white), ServersItemContentType({ "s" }, white)) {
                ServerRowItem(white, m, live, onClose)(this, it)
            }
        }
    }
}
