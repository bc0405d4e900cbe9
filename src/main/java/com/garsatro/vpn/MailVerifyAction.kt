/*
 * Holds an AppModel, six MutableState holders and a CoroutineScope so that a no-argument function
 * object can hand them all to launchMailVerify and return its result. launchMailVerify is
 * the last step of the security screen's e-mail change: the code from the new address goes to
 * emailCardMailVerify; a refusal goes to the error text.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MailVerifyAction(
    val model: AppModel,
    val code: MutableState<String>,
    val step: MutableState<String>,
    val pass: MutableState<String>,
    val pass2: MutableState<String>,
    val scope: CoroutineScope,
    val mail: MutableState<String>,
    val err: MutableState<String>,
) : () -> Any? {
    override fun invoke(): Any? {
        return launchMailVerify(model, code, step, pass, pass2, scope, mail, err)
    }
}

fun launchMailVerify(
    m: AppModel, code: MutableState<String>, step: MutableState<String>, pass: MutableState<String>,
    pass2: MutableState<String>, scope: CoroutineScope, mail: MutableState<String>, err: MutableState<String>,
): Any? = scope.launch {
    try { emailCardMailVerify(m, code, step, pass, pass2, mail, err) } catch (e: Exception) { err.value = e.api().message }
}
