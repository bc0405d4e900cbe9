/*
 * Promo codes: the active discount (OfferCard), the code field and the codes used before, all drawn
 * by PromoContent from the states held here. launchPromoApply applies a code, for one chosen
 * subscription or none: on success it says what the code gave and rereads the discount, the
 * history and the account; a refusal is shown in plain words (PROMO_ERRORS). A code that adds
 * days, refused for want of a subscription while the account has several, asks which one to use.
 */
package com.garsatro.vpn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun PromoScreen(model: AppModel) {
    val scope = rememberCoroutineScope()
    val offer = remember { mutableStateOf<Offer?>(null) }
    val code = remember { mutableStateOf("") }
    val choose = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val used = remember { mutableStateOf<List<PromoUse>>(emptyList()) }
    LaunchedEffect(Unit) {
        try {
            offer.value = model.cab.offer()
            used.value = model.cab.promoHistory()
        } catch (e: Exception) {
            err.value = e.human
        }
    }
    Page(model, "Промокод") { PromoContent(model, scope, offer, code, choose, busy, err, used) }
}

fun launchPromoApply(
    sub: Sub?, scope: CoroutineScope, busy: MutableState<Boolean>, err: MutableState<String?>,
    choose: MutableState<Boolean>, model: AppModel, code: MutableState<String>, offer: MutableState<Offer?>,
    used: MutableState<List<PromoUse>>,
): Any? {
    busy.value = true
    err.value = null
    return scope.launch {
        try {
            model.say(model.cab.promo(code.value, sub?.id))
            code.value = ""
            choose.value = false
            offer.value = model.cab.offer()
            used.value = model.cab.promoHistory()
            model.refresh(true)
        } catch (e: Exception) {
            val x = e.api()
            val c = errorCode(x)
            if (sub == null && model.subs.size > 1 && (c == "no_subscription_for_days" || c == "subscription_not_found"))
                choose.value = true
            else err.value = PROMO_ERRORS[c] ?: x.human
        } finally {
            busy.value = false
        }
    }
}
