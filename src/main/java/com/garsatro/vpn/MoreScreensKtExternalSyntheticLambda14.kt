/*
 * Holds an AppModel, six MutableState holders and a CoroutineScope so that a no-argument function
 * object can hand them all to moreScreensLambda14 and return its result.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class MoreScreensKtExternalSyntheticLambda14(
    val model: AppModel,
    val stateA: MutableState<Any?>,
    val stateB: MutableState<Any?>,
    val stateC: MutableState<Any?>,
    val stateD: MutableState<Any?>,
    val scope: CoroutineScope,
    val stateE: MutableState<Any?>,
    val stateF: MutableState<Any?>,
) : () -> Any? {
    override fun invoke(): Any? {
        return moreScreensLambda14(model, stateA, stateB, stateC, stateD, scope, stateE, stateF)
    }
}
