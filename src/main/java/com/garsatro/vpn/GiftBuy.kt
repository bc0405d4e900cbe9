/*
 * Buys a gift tariff for a period and routes the result into Compose state: a returned payment
 * link is stored and opened, otherwise the gift is marked done and the model refreshed.
 */
package com.garsatro.vpn

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal suspend fun giftBuy(
    model: AppModel,
    tariff: GiftTariff,
    period: GiftPeriod,
    context: Context,
    config: GiftConfig,
    methodState: MutableState<String>,
    toState: MutableIntState,
    whoState: MutableState<String>,
    msgState: MutableState<String>,
    payUrlState: MutableState<String?>,
    doneState: MutableState<Gift?>,
    needState: MutableLongState,
    errState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    try {
        val (gift, pay) = model.cab.buyGift(
            tariff,
            period,
            // Пустой выбор или «balance» — оплата с баланса
            methodState.value.takeIf { it.isNotBlank() && it != "balance" },
            when (toState.intValue) {
                1 -> "telegram"
                2 -> "email"
                else -> null
            },
            whoState.value,
            msgState.value,
        )
        if (pay != null) {
            payUrlState.value = pay
            openUrl(context, pay)
        } else {
            doneState.value = gift
            model.refresh()
        }
    } catch (e: Exception) {
        val x = e.api()
        // A 402 status or the matched message fragment counts as insufficient balance and fills
        // needState instead of errState.
        if (x.status == 402 || x.human.contains("едостаточно")) {
            val shortageKop = missingKop(x)
            // Prefers missingKop's figure when it is positive; otherwise price minus balance
            // (config.balance when model.me is null), floored at 100, e.g. price 50000 and balance
            // 49990 give 10, raised to 100.
            needState.longValue =
                if (shortageKop > 0L) shortageKop else (period.price - (model.me?.balanceKop ?: config.balance)).coerceAtLeast(100L)
        } else {
            errState.value = x.human
        }
    } finally {
        // Runs on every path, so the busy flag clears after success, payment redirect or error.
        busyState.value = false
    }
}
