/*
 * Buys extra devices for one subscription: it asks the cabinet API for the selected count,
 * announces the reply and calls onDone. On failure it stores an error message, and busy is always
 * cleared.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class BuyDevicesSubmit(
    private val model: AppModel,
    private val sub: Sub,
    private val onDone: () -> Unit,
    private val n: MutableIntState,
    private val err: MutableState<String?>,
    private val busy: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            model.say(model.cab.buyDevices(sub.id, n.intValue))
            onDone()
        } catch (e: Exception) {
            // A 402 status gets a balance top-up hint, and any other failure shows e.human.
            err.value =
                if (e is ApiError && e.status == 402)
                    "Недостаточно средств — пополните баланс"
                else e.human
        } finally {
            busy.value = false
        }
    }
}
