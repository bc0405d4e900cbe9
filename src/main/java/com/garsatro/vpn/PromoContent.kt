/*
 * Renders the promo code form inside a column, with every piece of state owned by the caller and
 * passed in as MutableState. Each apply button hands that state to PromoApplyAction, together
 * with either a chosen subscription or null. The offer card appears only while offer holds a value,
 * the choose flag swaps the single apply button for per-subscription buttons, and the list of used
 * codes appears only when non-empty.
 */
package com.garsatro.vpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

@Composable
fun ColumnScope.PromoContent(model: AppModel, scope: CoroutineScope, offer: MutableState<Offer?>,
                             code: MutableState<String>, choose: MutableState<Boolean>, busy: MutableState<Boolean>,
                             err: MutableState<String?>, used: MutableState<List<PromoUse>>) {
    // The card's button opens the BUY screen rather than applying anything here.
    offer.value?.let { o ->
        OfferCard(o)
        GhostButton("Выбрать тариф", Modifier.fillMaxWidth(), 46.dp, C.cyan) { model.go(Screen.BUY) }
    }

    // Each edit is trimmed, so " ABC " is stored as "ABC", and it clears choose so the single
    // apply button returns.
    Field(code.value, { code.value = it.trim(); choose.value = false }, "Промокод", "GARSATRO2027")

    if (choose.value) {
        Text("К какой подписке применить?", style = body(14, FontWeight.ExtraBold))
        // Each subscription gets its own button, and all of them share the one busy flag.
        model.subs.forEach { sp ->
            GhostButton(sp.title, Modifier.fillMaxWidth(), 46.dp, C.cyan, loading = busy.value) {
                PromoApplyAction(sp, scope, busy, err, choose, model, code, offer, used)()
            }
        }
    } else {
        // The button stays disabled while the trimmed code is empty, and null means no
        // subscription was picked.
        GradButton("Применить", Modifier.fillMaxWidth(), loading = busy.value, enabled = code.value.isNotEmpty()) {
            PromoApplyAction(null, scope, busy, err, choose, model, code, offer, used)()
        }
    }
    ErrorBox(err.value)

    if (used.value.isNotEmpty()) {
        SectionLabel("Ваши промокоды")
        Column(Modifier.fillMaxWidth().glass(20.dp).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            used.value.forEach { u ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) { Text(u.code, style = body(14, FontWeight.ExtraBold))
                        Text(u.what, style = body(12, FontWeight.Medium, C.muted)) }
                    Text(u.date, style = body(12, FontWeight.Medium, C.muted))
                }
            }
        }
    }
}
