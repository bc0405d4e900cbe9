/*
 * Bundles the new switch value, the days, a coroutine scope, the busy and shown states, the chosen
 * days, the model and a Sub into a no-argument function that passes them unchanged to
 * launchAutopayChange.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class AutopayChangeAction(val on: Boolean, val days: Int, val scope: CoroutineScope, val busy: MutableState<Boolean>, val shown: MutableState<Boolean>, val chosen: MutableIntState, val model: AppModel, val sub: Sub) : () -> Any? {
    override fun invoke(): Any? = launchAutopayChange(on, days, scope, busy, shown, chosen, model, sub)
}
