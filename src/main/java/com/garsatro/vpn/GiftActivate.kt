/*
 * Redeems a gift code through model.cab and reports the result through Compose state holders.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableState

internal suspend fun giftActivate(
    model: AppModel,
    code: MutableState<String>,
    ok: MutableState<String>,
    err: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val r = model.cab.activateGift(code.value)
        ok.value = r
        // The code is cleared only on success, so it stays in the field after a failure.
        code.value = ""
        model.refresh(true)
    } catch (e: Exception) {
        val x = e.api()
        err.value = x.human
    } finally {
        busy.value = false
    }
}
