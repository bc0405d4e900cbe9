/*
 * Wraps a gift-purchase callback as a no-argument function object: the constructor captures the
 * coroutine scope, Compose state holders, model, tariff, period, context and config, and invoke
 * forwards them all to shopLambda17 and returns its result.
 */
package com.garsatro.vpn

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Обработчик покупки подарка: передаёт захваченные значения в тело лямбды. */
class ShopScreensLambda17(
    val scope: CoroutineScope,
    val state: MutableState<Boolean>,
    val longState: MutableLongState,
    val intState: MutableIntState,
    val state3: MutableState<String?>,
    val state4: MutableState<Gift?>,
    val model: AppModel,
    val tariff: GiftTariff,
    val period: GiftPeriod,
    val context: Context,
    val config: GiftConfig,
    val state5: MutableState<String>,
    val state6: MutableState<String>,
    val state7: MutableState<String>,
    val state8: MutableState<String?>,
) : Function0<Any> {
    override fun invoke(): Any {
        // Keep this order matched to shopLambda17's parameters, because several states share a
        // type and a swap would still compile.
        return shopLambda17(scope, state, longState, intState, state3, state4, model, tariff, period, context, config, state5, state6, state7, state8)
    }
}
