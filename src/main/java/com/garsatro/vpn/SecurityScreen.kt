/*
 * The SECURITY screen (cabinet → «Безопасность»): the linked sign-in ways, the sign-in code and
 * login notices, the e-mail and password change, and the sessions, one card each. A link started
 * here comes back through the OAuth return, which reopens this screen and bumps m.linkedAt, so
 * LoginWaysCard reloads its list.
 */
package com.garsatro.vpn

import androidx.compose.runtime.Composable

@Composable
fun SecurityScreen(m: AppModel) {
    Page(m, "Безопасность") {
        LoginWaysCard(m)
        TwoFaCard(m)
        EmailCard(m)
        SessionsCard(m)
    }
}
