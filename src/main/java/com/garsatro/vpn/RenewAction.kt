/*
 * Renews a subscription for the option's days, then shows the server message, forces a refresh and
 * goes back. Any failure puts its text in err; a 402 also sets need to the shortfall and replaces
 * that text. busy is cleared on every path.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun renewSubscription(
    model: AppModel,
    sub: Sub,
    option: RenewOption,
    err: MutableState<String>,
    need: MutableLongState,
    busy: MutableState<Boolean>,
) {
    try {
        val msg = model.cab.renew(sub, option.days)
        model.say(msg)
        model.refresh(true)
        model.back()
    } catch (e: Exception) {
        val ex = api(e)
        err.value = ex.human
        // 402 — не хватает средств на балансе.
        if (ex.status == 402) {
            val detail = (ex.body as? JSONObject)?.optJSONObject("detail")
            // A positive missing_amount wins; otherwise missing_kopeks is used, and a missing
            // detail object gives 0.
            val missing = detail?.let {
                val m = it.optLong("missing_amount", 0L)
                if (m > 0) m else it.optLong("missing_kopeks", 0L)
            } ?: 0L
            need.longValue = missing
            // На случай если сервер не прислал недостачу — считаем от баланса.
            if (need.longValue == 0L) {
                val balance = model.me?.balanceKop ?: 0L
                // Price 50000 with balance 30000 gives 20000; a balance above the price gives 0,
                // never a negative.
                need.longValue = (option.priceKop - balance).coerceAtLeast(0L)
            }
            err.value = "Не хватает ${rub(need.longValue)} на балансе"
        }
    } finally {
        busy.value = false
    }
}
