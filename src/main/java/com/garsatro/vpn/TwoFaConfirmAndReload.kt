/*
 * Confirms the pending action with the entered code, announces the result, clears the action, then
 * reloads the card.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableState

internal suspend fun twoFaConfirmAndReload(
    m: AppModel,
    action: MutableState<String?>,
    code: MutableState<String>,
    st: MutableState<TwoFa?>,
    ch: MutableState<Set<String>>,
    err: MutableState<String>
) {
    // The !! throws if no action is pending, and then nothing is sent.
    m.cab.twofaConfirm(twoFaCardAction(action)!!, twoFaCardCode(code))
    m.say(
        when (twoFaCardAction(action)) {
            "enable" -> "Вход с кодом включён"
            "disable" -> "Вход с кодом выключен"
            else -> "Сохранено"
        }
    )
    // The action is cleared only after the when has read it; cleared first, the message would
    // always be the fallback.
    twoFaCardSetAction(action, null)
    twoFaCardLoad(m, st, ch, err)
}
