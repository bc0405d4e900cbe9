/*
 * Verifies the code for the new address, announces success, resets the form and refreshes the
 * model last; a throwing verify skips everything after it.
 */
package com.garsatro.vpn

suspend fun emailCardMailVerify(m: AppModel, code: androidx.compose.runtime.MutableState<String>, step: androidx.compose.runtime.MutableState<String>, pass: androidx.compose.runtime.MutableState<String>, pass2: androidx.compose.runtime.MutableState<String>, mail: androidx.compose.runtime.MutableState<String>, err: androidx.compose.runtime.MutableState<String>) { m.cab.emailChangeVerify(code.value); m.say("Почта изменена"); emailCardResetAll(step, code, pass, pass2, mail, err); m.refresh() }
