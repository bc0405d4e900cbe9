/*
 * Switches between the account's subscriptions when it has more than one: active ones first, then
 * the latest end, the chosen one lit. A tap goes through model.pickSub, which also rebinds the
 * phone's servers to that subscription.
 */
package com.garsatro.vpn

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun SubSwitch(model: AppModel) {
    if (model.subs.size < 2) return
    val cur = model.sub
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for (s in model.subs.sortedWith(SubEndDescendingComparator(SubExpiredComparator())))
            Chip(if (s.expired) s.title + " · истекла" else s.title, s.id == cur?.id) {
                if (s.id != cur?.id) model.pickSub(s.id)
            }
    }
}
