/*
 * Wraps a sign-in submission as a no-argument callback: the scope, model and nine form states are
 * captured once, and each call passes them unchanged to submitSignIn.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class SubmitSignInCallback(val scope: CoroutineScope, val email: MutableState<String>, val pass: MutableState<String>, val model: AppModel, val challenge: MutableState<String?>, val channels: MutableState<List<String>>, val info: MutableState<String>, val code: MutableState<String>, val mode: MutableState<String>, val busy: MutableState<Boolean>) : Function0<Any?> {
  public override fun invoke(): Any? = submitSignIn(scope,email,pass,model,challenge,channels,info,code,mode,busy)
}
