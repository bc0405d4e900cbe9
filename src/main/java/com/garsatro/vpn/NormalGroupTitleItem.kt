/*
 * Header item for the ordinary server group: GroupTitle with the globe icon, the cyan color, the
 * group name, the number of servers in normal and a Wi-Fi and mobile hint.
 */
package com.garsatro.vpn

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class NormalGroupTitleItem(
    private val normal: List<Server>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        GroupTitle(
            Ic.globe,
            C.cyan,
            "Обычные",
            normal.size,
            "Для Wi-Fi и мобильного интернета"
        )
    }
}
