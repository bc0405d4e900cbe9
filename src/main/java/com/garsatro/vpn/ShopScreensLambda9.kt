/*
 * Stores the values captured for a tariff purchase, including a fixed count and amount beside the
 * state holders, and hands them to shopLambda9 when invoked with no arguments.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Обработчик покупки тарифа: передаёт захваченные значения в тело лямбды. */
class ShopScreensLambda9(
    val scope: CoroutineScope,
    val state: MutableState<Boolean>,
    val state1: MutableState<String?>,
    val state2: MutableState<String>,
    val longState: MutableLongState,
    val count: Int,
    val model: AppModel,
    val tariff: Tariff,
    val period: BuyPeriod,
    val amount: Long,
    val intState: MutableIntState,
    val state5: MutableState<Quote?>,
    val state6: MutableState<String>,
) : Function0<Any> {
    override fun invoke(): Any {
        // The calls are positional, and states of the same type can be swapped without a compile
        // error, so this order must track shopLambda9.
        return shopLambda9(scope, state, state1, state2, longState, count, model, tariff, period, amount, intState, state5, state6)
    }
}
