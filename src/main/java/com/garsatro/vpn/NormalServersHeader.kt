/*
 * Shows the title of the regular-servers group with the globe icon, a cyan accent, the size of the
 * normal list as its count and a Wi-Fi and mobile subtitle.
 */
package com.garsatro.vpn

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class NormalServersHeader(
    private val normal: List<Server>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {

        GroupTitle(

            Ic.globe,

            C.cyan,

            "Обычные",

            normal.size,

            "Для Wi-Fi и мобильного интернета"
        )
    }
}
