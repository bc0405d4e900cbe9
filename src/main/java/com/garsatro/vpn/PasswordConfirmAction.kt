/*
 * Holds an AppModel, six MutableState holders and a CoroutineScope. Each invoke passes them to
 * launchPasswordConfirm in constructor order, with the scope seventh, and returns its result
 * unchanged. launchPasswordConfirm is the security screen's password change (code, new password
 * twice), confirmed through emailCardPasswordConfirm; a refusal goes to the error text.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PasswordConfirmAction(
    val model: AppModel,
    val code: MutableState<String>,
    val pass: MutableState<String>,
    val step: MutableState<String>,
    val pass2: MutableState<String>,
    val mail: MutableState<String>,
    val scope: CoroutineScope,
    val err: MutableState<String>,
) : () -> Any? {
    override fun invoke(): Any? {
        return launchPasswordConfirm(model, code, pass, step, pass2, mail, scope, err)
    }
}

fun launchPasswordConfirm(
    m: AppModel, code: MutableState<String>, pass: MutableState<String>, step: MutableState<String>,
    pass2: MutableState<String>, mail: MutableState<String>, scope: CoroutineScope, err: MutableState<String>,
): Any? = scope.launch {
    try { emailCardPasswordConfirm(m, code, pass, step, pass2, mail, err) } catch (e: Exception) { err.value = e.api().message }
}
