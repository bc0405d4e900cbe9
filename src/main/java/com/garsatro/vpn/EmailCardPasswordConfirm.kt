/*
 * Finishes the password change by confirming the entered code and new password, announcing the
 * result through say, and resetting the form; a throwing confirm skips both.
 */
package com.garsatro.vpn

suspend fun emailCardPasswordConfirm(m: AppModel, code: androidx.compose.runtime.MutableState<String>, pass: androidx.compose.runtime.MutableState<String>, step: androidx.compose.runtime.MutableState<String>, pass2: androidx.compose.runtime.MutableState<String>, mail: androidx.compose.runtime.MutableState<String>, err: androidx.compose.runtime.MutableState<String>) { m.cab.secureConfirm("password", code.value, pass.value); m.say("Пароль изменён. Остальные входы завершены"); emailCardResetAll(step, code, pass, pass2, mail, err) }
