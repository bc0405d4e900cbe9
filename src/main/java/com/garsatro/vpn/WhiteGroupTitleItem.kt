/*
 * Header item for the LTE and whitelist group, showing the number of servers in white.
 */
package com.garsatro.vpn

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class WhiteGroupTitleItem(
    private val white: List<Server>,
    private val model: AppModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The subtitle follows model.wifi: when it is true, it says these servers are closed on
        // Wi-Fi and open on mobile data; otherwise it says they are mobile-only.
        GroupTitle(
            Ic.signal,
            C.warn,
            "LTE и белые списки",
            white.size,
            if (model.wifi) "На Wi-Fi закрыты, откроются на мобильном интернете" else "Только для мобильного интернета"
        )
    }
}
