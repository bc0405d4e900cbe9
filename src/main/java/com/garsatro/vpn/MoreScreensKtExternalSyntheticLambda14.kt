/*
 * Holds an AppModel, six MutableState holders and a CoroutineScope so that a no-argument function
 * object can hand them all to moreScreensLambda14 and return its result. moreScreensLambda14 is
 * the last step of the security screen's e-mail change: the code from the new address goes to
 * emailCardMailVerify; a refusal goes to the error text.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MoreScreensKtExternalSyntheticLambda14(
    val model: AppModel,
    val stateA: MutableState<String>,
    val stateB: MutableState<String>,
    val stateC: MutableState<String>,
    val stateD: MutableState<String>,
    val scope: CoroutineScope,
    val stateE: MutableState<String>,
    val stateF: MutableState<String>,
) : () -> Any? {
    override fun invoke(): Any? {
        return moreScreensLambda14(model, stateA, stateB, stateC, stateD, scope, stateE, stateF)
    }
}

fun moreScreensLambda14(
    m: AppModel, code: MutableState<String>, step: MutableState<String>, pass: MutableState<String>,
    pass2: MutableState<String>, scope: CoroutineScope, mail: MutableState<String>, err: MutableState<String>,
): Any? = scope.launch {
    try { emailCardMailVerify(m, code, step, pass, pass2, mail, err) } catch (e: Exception) { err.value = e.api().message }
}
