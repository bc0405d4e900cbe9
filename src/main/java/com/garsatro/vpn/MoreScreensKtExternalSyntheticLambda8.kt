/*
 * Holds an AppModel, six MutableState holders and a CoroutineScope. Each invoke passes them to
 * moreScreensLambda8 in constructor order, with the scope seventh, and returns its result
 * unchanged.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class MoreScreensKtExternalSyntheticLambda8(
    val model: AppModel,
    val stateA: MutableState<Any?>,
    val stateB: MutableState<Any?>,
    val stateC: MutableState<Any?>,
    val stateD: MutableState<Any?>,
    val stateE: MutableState<Any?>,
    val scope: CoroutineScope,
    val stateF: MutableState<Any?>,
) : () -> Any? {
    override fun invoke(): Any? {
        return moreScreensLambda8(model, stateA, stateB, stateC, stateD, stateE, scope, stateF)
    }
}
