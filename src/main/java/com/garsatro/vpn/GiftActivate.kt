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
        ok.value = model.cab.activateGift(code.value)
        // The code is cleared only on success, so it stays in the field after a failure.
        code.value = ""
        model.refresh(true)
    } catch (e: Exception) {
        err.value = e.api().human
    } finally {
        busy.value = false
    }
}
