/*
 * Loyalty status: the current tier, what was spent, the progress to the next tier and how much is
 * left, then every tier with its threshold and the discounts it gives (LoyaltyDiscountTags).
 */
package com.garsatro.vpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LoyaltyScreen(model: AppModel) {
    // Stays null until the loyalty request succeeds; while it and err are both null the page shows
    // only a spinner.
    val loyalty = remember { mutableStateOf<Loyalty?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the request runs once when the screen enters composition, not on each
    // recomposition; any exception becomes readable text in err via e.human and leaves loyalty
    // null.
    LaunchedEffect(Unit) {
        try { loyalty.value = model.cab.loyalty() } catch (e: Exception) { err.value = e.human }
    }
    Page(model, "Мой статус") {
        val l = loyalty.value
        // With no data and an error set, neither spinner nor cards are drawn; only the ErrorBox
        // below shows the message.
        if (l == null) { if (err.value == null) Spinner() }
        else {
            Column(Modifier.fillMaxWidth().gradCard(20.dp).padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // An empty current tier name is shown as «Без статуса».
                Text(l.current.ifEmpty { "Без статуса" }, style = display(22))
                Text("Покупок на ${rub(l.spent)}", style = body(13, FontWeight.Medium, C.text2))
                // Progress is passed as a lambda, read when the bar is drawn; the indicator
                // expects a fraction from 0 to 1.
                LinearProgressIndicator({ l.progress }, Modifier.fillMaxWidth(), color = C.cyan, trackColor = C.surface2)
                // An empty next name means there is no higher tier, so the amount left is not
                // shown.
                Text(if (l.next.isEmpty()) "Это высший статус" else "До статуса «${l.next}» осталось ${rub(l.left)}",
                    style = body(12, FontWeight.Bold, C.muted))
            }
            for (t in l.tiers) Column(
                Modifier.fillMaxWidth().glass(20.dp, if (t.current) C.cyan.copy(alpha = 0.5f) else C.line).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(t.name, Modifier.weight(1f), style = body(15, FontWeight.ExtraBold))
                    // current is checked first, so a tier that is both current and achieved gets
                    // only the «Ваш» tag.
                    if (t.current) Tag("Ваш", C.cyan) else if (t.achieved) Tag("Открыт", C.ok)
                }
                // A threshold of 0 or less reads «с первой покупки»; any positive one is shown
                // through rub.
                Text(if (t.from > 0) "от ${rub(t.from)} покупок" else "с первой покупки", style = body(12, FontWeight.Medium, C.muted))
                // A tier without discounts gets no FlowRow at all.
                if (t.discounts.isNotEmpty()) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)) { LoyaltyDiscountTags(t) }
            }
        }
        ErrorBox(err.value)
    }
}
