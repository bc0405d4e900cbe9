/*
 * Renders a FAQ answer, plus a full-width cyan button when the item names a destination. The
 * devices screen needs an account, so logged-out users get a login button there instead.
 */
package com.garsatro.vpn

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** faqItem: body + ghost CTA button (goto/login). */
@Composable
fun ColumnScope.FaqItemContent(m: AppModel, f: AppFaq) {
    Text(f.a, style = body(14, FontWeight.Medium, C.text2))
    f.go?.let { dest ->
        if (dest == Screen.DEVICES && !m.api.loggedIn) {
            GhostButton(
                "Войти в аккаунт",
                Modifier.fillMaxWidth(),
                height = 44.dp,
                color = C.cyan,
                onClick = remember(m) { { m.login() } },
            )
        } else {
            // This throws if an item has a destination but no label; the login branch never reads
            // the label.
            val label = f.button!!
            // The servers screen is opened through home and other screens through go; the
            // remembered lambda is rebuilt when dest or m changes.
            GhostButton(
                label,
                Modifier.fillMaxWidth(),
                height = 44.dp,
                color = C.cyan,
                onClick = remember(dest, m) { { if (dest == Screen.SERVERS) m.home(dest) else m.go(dest) } },
            )
        }
    }
}
