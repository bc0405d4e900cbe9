/*
 * Stores the values captured for a tariff purchase, including the extra devices and total beside
 * the state holders, and hands them to launchTariffBuy when invoked with no arguments.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Обработчик покупки тарифа: передаёт захваченные значения в тело лямбды. */
class TariffBuyAction(
    val scope: CoroutineScope,
    val busy: MutableState<Boolean>,
    val err: MutableState<String?>,
    val info: MutableState<String>,
    val need: MutableLongState,
    val extra: Int,
    val model: AppModel,
    val tariff: Tariff,
    val period: BuyPeriod,
    val total: Long,
    val devices: MutableIntState,
    val quote: MutableState<Quote?>,
    val checkout: MutableState<String>,
) : Function0<Any> {
    override fun invoke(): Any {
        // The calls are positional, and states of the same type can be swapped without a compile
        // error, so this order must track launchTariffBuy.
        return launchTariffBuy(scope, busy, err, info, need, extra, model, tariff, period, total, devices, quote, checkout)
    }
}
