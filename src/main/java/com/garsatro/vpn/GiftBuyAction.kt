/*
 * Wraps a gift-purchase callback as a no-argument function object: the constructor captures the
 * coroutine scope, Compose state holders, model, tariff, period, context and config, and invoke
 * forwards them all to launchGiftBuy and returns its result.
 */
package com.garsatro.vpn

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Обработчик покупки подарка: передаёт захваченные значения в тело лямбды. */
class GiftBuyAction(
    val scope: CoroutineScope,
    val busy: MutableState<Boolean>,
    val need: MutableLongState,
    val to: MutableIntState,
    val err: MutableState<String?>,
    val done: MutableState<Gift?>,
    val model: AppModel,
    val tariff: GiftTariff,
    val period: GiftPeriod,
    val context: Context,
    val config: GiftConfig,
    val method: MutableState<String>,
    val who: MutableState<String>,
    val msg: MutableState<String>,
    val payUrl: MutableState<String?>,
) : Function0<Any> {
    override fun invoke(): Any {
        // Keep this order matched to launchGiftBuy's parameters, because several states share a
        // type and a swap would still compile.
        return launchGiftBuy(scope, busy, need, to, err, done, model, tariff, period, context, config, method, who, msg, payUrl)
    }
}
