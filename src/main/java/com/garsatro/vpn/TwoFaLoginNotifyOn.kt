/*
 * Sends v through loginNotify with flag true, then stores s with loginNotifyTelegram set to v.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableState

internal suspend fun twoFaLoginNotifyOn(
    m: AppModel,
    v: Boolean,
    s: TwoFa,
    st: MutableState<TwoFa?>
) {
    loginNotify(m.cab, true, v)
    twoFaCardSetState(
        st,
        s.copy(loginNotifyTelegram = v)
    )
}
