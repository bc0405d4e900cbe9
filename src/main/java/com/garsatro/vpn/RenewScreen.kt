/*
 * Renewal of the current subscription: the periods the server offers with their prices and
 * discounts, the chosen one kept per subscription in model.renewCache, and renewSubscription on
 * the button. A 402 leaves the shortfall in need, and its button carries that sum to the top-up.
 * A trial can't be renewed and leads to the tariffs instead.
 */
package com.garsatro.vpn

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun RenewScreen(model: AppModel) {
    // Read again on every recomposition, and the loading effect is keyed on its id, so switching
    // to another subscription loads that one's periods.
    val sub = model.sub
    val scope = rememberCoroutineScope()
    // Null means still loading; an empty list means the server offered nothing or the request
    // failed.
    val options = remember { mutableStateOf<List<RenewOption>?>(null) }
    // An empty string stands for "no error"; it is turned into null for ErrorBox at the bottom.
    val err = remember { mutableStateOf("") }
    // The missing sum for the chosen period; 0 hides the top-up button.
    val need = remember { mutableLongStateOf(0L) }
    val busy = remember { mutableStateOf(false) }
    LaunchedEffect(sub?.id) {
        // Without a subscription nothing is requested and options stays null, but the screen still
        // shows the info box, because the sub check comes before the spinner.
        if (sub == null) return@LaunchedEffect
        try {
            val list = model.cab.renewOptions(sub.id)
            options.value = list
            // A cached choice is kept only if the fresh list still holds an equal option.
            // Otherwise the highlighted option wins, then the first. Example: the cache holds a
            // 30-day option, but the server now sends 90 days (highlighted) and 180 days, so 90
            // days is stored. An empty list leaves the cache untouched.
            if (model.renewCache[sub.id] !in list)
                (list.firstOrNull { it.highlight } ?: list.firstOrNull())?.let { model.renewCache[sub.id] = it }
        } catch (e: Exception) {
            err.value = e.human
            // Setting an empty list ends the spinner; because err is then non-empty, the "can't
            // renew" text is hidden and only the error and the tariffs button appear.
            options.value = emptyList()
        }
    }
    Page(model, "Продление") {
        if (sub == null) InfoBox("Подписки пока нет")
        else {
            SubHero(sub)
            // Shows an ellipsis while the account (model.me) has not loaded.
            Text("Баланс: " + (model.me?.balanceRub ?: "…"), style = body(14, FontWeight.Bold, C.text2))
            val list = options.value
            val chosen = model.renewCache[sub.id]
            if (list == null) Spinner()
            else if (list.isEmpty() || chosen == null) {
                if (err.value.isEmpty()) InfoBox("Эту подписку продлить нельзя. Выберите тариф.")
                GradButton("Выбрать тариф", Modifier.fillMaxWidth(), icon = Ic.bolt) { model.go(Screen.BUY) }
            } else {
                Column(Modifier.fillMaxWidth().glass(20.dp)) {
                    // Picking a row clears the shortfall and the error, since both belonged to the
                    // previously chosen period.
                    for (o in list) RenewRow(o, o == chosen) {
                        model.renewCache[sub.id] = o
                        need.longValue = 0L
                        err.value = ""
                    }
                }
                // The price comes from the choice captured in this composition; picking another
                // row recomposes the button with the new sum.
                GradButton("Продлить за ${rub(chosen.priceKop)}", Modifier.fillMaxWidth(), 50.dp, Ic.calendar, busy.value) {
                    busy.value = true
                    err.value = ""
                    need.longValue = 0L
                    // The shortfall and error are reset before the launch so stale values from the
                    // last attempt don't show. err, need and busy are handed over so
                    // renewSubscription can write its outcome back into them.
                    scope.launch { renewSubscription(model, sub, chosen, err, need, busy) }
                }
            }
        }
        ErrorBox(err.value.ifEmpty { null })
        // topupPrefill is set before navigating, so the top-up screen finds the sum when it opens.
        if (need.longValue > 0L) GhostButton("Пополнить на ${rub(need.longValue)}", Modifier.fillMaxWidth(), 46.dp, C.cyan, Ic.wallet) {
            model.topupPrefill = need.longValue
            model.go(Screen.TOPUP)
        }
    }
}

// Один срок: название, цена, старая цена и скидка; выбранный подсвечен.
@Composable
private fun RenewRow(o: RenewOption, on: Boolean, pick: () -> Unit) {
    // Each row is clickable as a whole; the chosen one is marked only by its cyan period name.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = pick).padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(periodLabel(o.days), Modifier.weight(1f), style = body(15, FontWeight.ExtraBold, if (on) C.cyan else C.text))
        // The discount tag appears only for a positive percentage.
        if (o.discount > 0) Tag("−${o.discount}%", C.ok)
        // The struck-through old price appears only when it exceeds the current one: originalKop
        // 30000 against priceKop 25000 shows both prices, while equal values show only the price.
        if (o.originalKop > o.priceKop)
            Text(rub(o.originalKop), style = body(12, FontWeight.Medium, C.muted).copy(textDecoration = TextDecoration.LineThrough))
        Text(rub(o.priceKop), style = body(15, FontWeight.ExtraBold))
    }
}
