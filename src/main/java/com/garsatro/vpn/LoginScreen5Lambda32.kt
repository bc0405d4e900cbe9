/*
 * Binds a Context, the model and four string states into a no-argument callback, with no coroutine
 * scope, forwarding them to loginFormContextAction.
 */
package com.garsatro.vpn

import android.content.Context
import androidx.compose.runtime.MutableState

class LoginScreen5Lambda32(val context: Context, val model: AppModel, val firstState: MutableState<String>, val secondState: MutableState<String>, val thirdState: MutableState<String>, val fourthState: MutableState<String>) : Function0<Any?> {
  public override fun invoke(): Any? = loginFormContextAction(context,model,firstState,secondState,thirdState,fourthState)
}
