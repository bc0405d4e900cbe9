/*
 * Calls signIn directly with the form states; unlike runSignIn, it neither clears a busy flag nor
 * catches exceptions, so failures reach the caller.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableState

suspend fun loginWithChannels(
    model: AppModel,
   email: MutableState<String>,
    pass: MutableState<String>,
    challenge: MutableState<String?>,
    channels: MutableState<List<String>>,
    info: MutableState<String>,
   code: MutableState<String>,
    mode: MutableState<String>,
  ) {
  signIn(model, email, pass, challenge, channels, info, code, mode)
}
