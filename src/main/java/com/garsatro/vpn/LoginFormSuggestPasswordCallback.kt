/*
 * Binds a Context, the model and four string states into a no-argument callback, with no coroutine
 * scope, forwarding them to loginFormSuggestPassword.
 */
package com.garsatro.vpn

import android.content.Context
import androidx.compose.runtime.MutableState

class LoginFormSuggestPasswordCallback(val context: Context, val model: AppModel, val pass: MutableState<String>, val pass2: MutableState<String>, val info: MutableState<String>, val email: MutableState<String>) : Function0<Any?> {
  public override fun invoke(): Any? = loginFormSuggestPassword(context,model,pass,pass2,info,email)
}
