/*
 * Autopay of a paid subscription: an on/off switch and, while on, how many days before the end the
 * balance is charged. Each change goes to the server through launchAutopayChange; the card shows the new
 * setting once the server took it, and keeps the old one on failure.
 */
package com.garsatro.vpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun AutopayCard(model: AppModel, sub: Sub) {
    if (sub.isTrial) return
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val shown = remember(sub.id, sub.autopay) { mutableStateOf(sub.autopay) }
    val chosen = remember(sub.id, sub.autopayDays) { mutableIntStateOf(sub.autopayDays) }
    Column(Modifier.fillMaxWidth().glass(20.dp).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SwitchRow("Автопродление", "Продлим с баланса, когда подписка подойдёт к концу", shown.value) { on ->
            if (!busy.value) AutopayChangeAction(on, chosen.intValue, scope, busy, shown, chosen, model, sub)()
        }
        if (shown.value) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (d in listOf(1, 3, 7)) Chip("за $d " + plural(d, "день", "дня", "дней"), chosen.intValue == d) {
                if (!busy.value && d != chosen.intValue)
                    AutopayChangeAction(true, d, scope, busy, shown, chosen, model, sub)()
            }
        }
    }
}
