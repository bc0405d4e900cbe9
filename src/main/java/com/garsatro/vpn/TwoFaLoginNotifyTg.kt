/*
 * Sends v through loginNotify with mail = false, then stores s with notifyTg set to v.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableState

internal suspend fun twoFaLoginNotifyTg(
    m: AppModel,
    v: Boolean,
    s: TwoFa,
    st: MutableState<TwoFa?>
) {
    m.cab.loginNotify(false, v)
    twoFaCardSetState(
        st,
        s.copy(notifyTg = v)
    )
}
