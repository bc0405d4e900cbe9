/*
 * Starts a top-up by fetching the current balance, requesting a payment URL, recording the method
 * and pre-payment balance on the model, starting the payment watch and opening the URL. Any
 * failure's text goes to err, and busy is always cleared.
 */
package com.garsatro.vpn

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun topUpPayment(
    model: AppModel,
    kop: Long,
    pm: PayMethod,
    ctx: Context,
    option: MutableState<String>,
    err: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // Базовый баланс берём свежим, а не из кэша.
        val me = model.cab.me()
        model.me = me
        val payBefore = me.balanceKop
        val url = model.cab.topup(kop, pm.id, option.value)
        // Запоминаем метод и баланс до оплаты, чтобы отследить платёж.
        model.payMethodId = pm.id
        model.payBefore = payBefore
        // The watch starts before the URL opens, with a baseline read before the top-up request.
        model.watchPayment(pm.id, payBefore)
        openUrl(ctx, url)
    } catch (e: Exception) {
        err.value = e.human
    } finally {
        busy.value = false
    }
}
