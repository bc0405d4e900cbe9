/*
 * Binds the model, scope and four string states into a no-argument callback whose every call
 * passes them unchanged to loginFormBack.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class LoginFormBackCallback(val model: AppModel, val mode: MutableState<String>, val pass: MutableState<String>, val scope: CoroutineScope, val info: MutableState<String>, val code: MutableState<String>) : Function0<Any?> {
  public override fun invoke(): Any? = loginFormBack(model,mode,pass,scope,info,code)
}
