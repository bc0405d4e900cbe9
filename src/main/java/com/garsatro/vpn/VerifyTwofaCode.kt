/*
 * Checks the entered code against the challenge, then runs afterLogin; if twofaVerify throws,
 * afterLogin is skipped.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableState

// Подтверждение кода двухфакторки — последний шаг входа.
suspend fun verifyTwofaCode(
    model: AppModel,
    challenge: MutableState<String?>,
    code: MutableState<String>,
) {
    model.cab.twofaVerify(challenge.value!!, code.value)
    model.afterLogin()
}
