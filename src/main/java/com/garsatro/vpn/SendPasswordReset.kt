/*
 * Requests a password reset for the entered email, then posts a notice and returns to login mode.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableState

suspend fun sendPasswordReset(
    model: AppModel,
    email: MutableState<String>,
    info: MutableState<String>,
    mode: MutableState<String>,
  ) {
  // A throw here skips both state updates.
  model.cab.forgot(email.value)
  info.value = "Если такая почта есть, на неё придёт ссылка для смены пароля."
  mode.value = "login"
}
