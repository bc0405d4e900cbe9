/*
 * Bundles a flag, a number, a coroutine scope, two states, a counter, the model and a Sub into a
 * no-argument function that passes them unchanged to cabinetLambda.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class CabinetScreenKtExternalSyntheticLambda11(val flag: Boolean, val number: Int, val scope: CoroutineScope, val state: MutableState<Boolean>, val otherState: MutableState<Boolean>, val counter: MutableIntState, val model: AppModel, val sub: Sub) : () -> Any? {
    override fun invoke(): Any? = cabinetLambda(flag, number, scope, state, otherState, counter, model, sub)
}
