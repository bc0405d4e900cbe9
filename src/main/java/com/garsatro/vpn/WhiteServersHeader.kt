/*
 * Shows the title of the LTE and whitelist group. The count is the size of the white list, and the
 * title and subtitle change with model.wifi.
 */
package com.garsatro.vpn

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class WhiteServersHeader(
    private val model: AppModel,
    private val white: List<Server>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {

        // When model.wifi is true, the text says these servers are closed on Wi-Fi and will open
        // on mobile data. Otherwise it describes them as mobile-only.
        GroupTitle(

            Ic.signal,

            C.warn,

            if (model.wifi) {
                "LTE · на Wi-Fi закрыты"
            } else {
                "LTE и белые списки"
            },

            white.size,

            if (model.wifi) {
                "Откроются сами, когда перейдёте на мобильный интернет."
            } else {
                "Только для мобильного интернета. Работают, даже когда открываются лишь отдельные сайты."
            }
        )
    }
}
