/*
 * Runs signIn with the login form states, discarding any exception it throws.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableState

suspend fun runSignIn(
    model: AppModel,
    email: MutableState<String>,
    pass: MutableState<String>,
    challenge: MutableState<String?>,
    channels: MutableState<List<String>>,
  info: MutableState<String>,
    code: MutableState<String>,
  mode: MutableState<String>,
    busy: MutableState<Boolean>,
  ) {
  try {
    signIn(model, email, pass, challenge, channels, info, code, mode)
  } catch (e: Exception) {
    // Exceptions are swallowed here; the busy flag is cleared either way.
  } finally {
    // In finally so that a failed sign-in cannot leave busy stuck at true.
    busy.value = false
  }
}
