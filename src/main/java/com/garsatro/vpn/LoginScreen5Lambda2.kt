/*
 * Binds the model, scope and four string states into a no-argument callback whose every call
 * passes them unchanged to loginFormOtherAction.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class LoginScreen5Lambda2(val model: AppModel, val firstState: MutableState<String>, val secondState: MutableState<String>, val scope: CoroutineScope, val thirdState: MutableState<String>, val fourthState: MutableState<String>) : Function0<Any?> {
  public override fun invoke(): Any? = loginFormOtherAction(model,firstState,secondState,scope,thirdState,fourthState)
}
