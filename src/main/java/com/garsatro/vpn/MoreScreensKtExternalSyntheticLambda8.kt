/*
 * Holds an AppModel, six MutableState holders and a CoroutineScope. Each invoke passes them to
 * moreScreensLambda8 in constructor order, with the scope seventh, and returns its result
 * unchanged. moreScreensLambda8 is the security screen's password change (code, new password
 * twice), confirmed through emailCardPasswordConfirm; a refusal goes to the error text.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MoreScreensKtExternalSyntheticLambda8(
    val model: AppModel,
    val stateA: MutableState<String>,
    val stateB: MutableState<String>,
    val stateC: MutableState<String>,
    val stateD: MutableState<String>,
    val stateE: MutableState<String>,
    val scope: CoroutineScope,
    val stateF: MutableState<String>,
) : () -> Any? {
    override fun invoke(): Any? {
        return moreScreensLambda8(model, stateA, stateB, stateC, stateD, stateE, scope, stateF)
    }
}

fun moreScreensLambda8(
    m: AppModel, code: MutableState<String>, pass: MutableState<String>, step: MutableState<String>,
    pass2: MutableState<String>, mail: MutableState<String>, scope: CoroutineScope, err: MutableState<String>,
): Any? = scope.launch {
    try { emailCardPasswordConfirm(m, code, pass, step, pass2, mail, err) } catch (e: Exception) { err.value = e.api().message }
}
