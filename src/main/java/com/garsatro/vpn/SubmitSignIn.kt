/*
 * Starts a sign-in in the background with the busy flag already set: the screen's retry on resume
 * while it waits for the e-mail confirmation. runSignIn drops a failure (the e-mail may not be
 * confirmed yet) and clears busy, so the user can come back again later.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun submitSignIn(
    scope: CoroutineScope,
    email: MutableState<String>,
    pass: MutableState<String>,
    model: AppModel,
    challenge: MutableState<String?>,
    channels: MutableState<List<String>>,
    info: MutableState<String>,
    code: MutableState<String>,
    mode: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    busy.value = true
    scope.launch { runSignIn(model, email, pass, challenge, channels, info, code, mode, busy) }
}
