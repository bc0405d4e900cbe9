/*
 * Buys a tariff and reports each outcome through the state holders passed in. When extra devices
 * are requested, it fetches a new quote and stops early if the price has changed or the balance is
 * short. After buyTariff succeeds, the checkout key is replaced, seats not covered by a quote are
 * bought separately, and the model is refreshed. Status 409 resets the quote and key, 402 sets the
 * shortfall, and other errors set the error text.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.UUID

/** Покупка тарифа. При расхождении котировки с показанной ценой (409)
 *  котировка сбрасывается и выдаётся новый ключ оформления. */

suspend fun purchaseTariff(
    totalDevices: Int,
    model: AppModel,
    tariff: Tariff,
    period: BuyPeriod,
    total: Long,
    totalDevicesState: MutableIntState,
    quoteState: MutableState<Quote?>,
    infoState: MutableState<String>,
    needAmount: MutableLongState,
    checkoutState: MutableState<String>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    try {
        val quote =
            if (totalDevices > 0) {
                // The quote uses the seat count held in state, not the totalDevices argument.
                val current = model.cab.quote(tariff, period.days, totalDevicesState.intValue)
                // Example: shown 30000, quoted 32000 kopecks; the new quote is stored and nothing
                // is bought.
                if (current != null && current.total != total) {
                    quoteState.value = current
                    infoState.value = "Бот уточнил цену: " + rub(current.total) + ". Нажмите «Купить» ещё раз."
                    return
                }
                if (current != null && current.missing > 0L) {
                    needAmount.longValue = current.missing
                    return
                }
                val currentMe = model.cab.me()
                model.me = currentMe
                // With no quote, the fresh balance decides: a total of 50000 and a balance of
                // 30000 give a shortfall of 20000.
                if (current == null && total > currentMe.balanceKop) {
                    needAmount.longValue = total - currentMe.balanceKop
                    return
                }
                current
            } else {
                // Без дополнительных мест котировка не запрашивается.
                null
            }
        val deferredCount = model.cab.buyTariff(tariff, period.days, totalDevicesState.intValue, quote, checkoutState.value)
        // Успешная покупка закрывает попытку: новая кнопка — новый ключ.
        checkoutState.value = UUID.randomUUID().toString()
        var info = "Тариф подключён"
        // Reached only when no quote came back and buyTariff returned a positive count.
        if (totalDevices > 0 && quote == null && deferredCount > 0) {
            // Места докупаются отдельно; их ошибка не отменяет покупку тарифа.
            try {
                model.cab.buyDevices(deferredCount, totalDevices)
            } catch (error: Throwable) {
                val reason = if (error is Exception) error.human?.trimEnd('.') else null
                info = "Тариф подключён, но места не добавились: " + reason + ". Добавьте их в «Устройствах»."
            }
        }
        model.say(info)
        if (deferredCount > 0L) model.useSub(deferredCount)
        model.refresh(true)
        model.home(Screen.CABINET)
    } catch (error: Exception) {
        val apiError = api(error)
        if (apiError.status == 409) {
            quoteState.value = null
            checkoutState.value = UUID.randomUUID().toString()
        }
        if (apiError.status == 402) {
            val missing = missingKop(apiError)
            // Fallback: a total of 5000 with a cached balance of 4950 gives 50, raised to the
            // floor of 100; with no cached profile the balance counts as zero.
            needAmount.longValue = if (missing > 0L) missing else (total - (model.me?.balanceKop ?: 0L)).coerceAtLeast(100L)
        } else {
            errorState.value = apiError.human
        }
    } finally {
        // Runs on every path, including the early returns.
        busyState.value = false
    }
}
