/*
 * Sends v through loginNotify with mail = true, then stores s with notifyMail set to v.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableState

internal suspend fun twoFaLoginNotifyMail(
    m: AppModel,
    v: Boolean,
    s: TwoFa,
    st: MutableState<TwoFa?>
) {
    m.cab.loginNotify(true, v)
    twoFaCardSetState(
        st,
        s.copy(notifyMail = v)
    )
}
