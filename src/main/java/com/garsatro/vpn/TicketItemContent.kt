/*
 * Renders each list index as a chat bubble, and treats every item as a ticket message.
 */
package com.garsatro.vpn

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class TicketItemContent(private val items: List<Any?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if an item is not a TicketMsg; the second argument is true only for
        // non-admin messages, and only admin messages get a label.
        val msg = items[index] as TicketMsg
        Bubble(
            msg.text,
            !msg.admin,
            if (msg.admin) "Поддержка" else null,
            msg.time,
            msg.hasMedia,
        )
    }
}
