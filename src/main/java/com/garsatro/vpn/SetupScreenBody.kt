/*
 * Renders one step of a first-run setup flow: a segmented progress bar, an explanation card chosen
 * by the step key, a main action and a skip link. The caller owns all state, passing in the
 * current step, the plan of step keys, permission status and the VPN intent. Results go back
 * through askVpn, askNotify, the skipped and split holders, Prefs and model.
 */
package com.garsatro.vpn

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun BoxWithConstraintsScope.SetupScreenBody(
    step: String,
    allowed: Boolean,
    apps: List<AppItem>?,
    plan: List<String>,
    vpnIntent: Intent?,
    askVpn: (Intent) -> Unit,
    askNotify: () -> Unit,
    context: Context,
    model: AppModel,
    skipped: MutableState<String>,
    split: MutableState<Boolean>,
) {
        // heightIn(min = maxHeight) uses the enclosing box's height so SpaceBetween pins the
        // buttons to the bottom on tall screens, while verticalScroll still lets the content
        // overflow on short ones.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight)
                .padding(24.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
        // Progress bar: one segment per step, filled up to the current one
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Segment i is filled when i <= plan.indexOf(step). For example, with plan ["vpn",
            // "notify", "x"] and step "notify", segments 0 and 1 fill. A step missing from plan
            // gives -1, so no segment fills.
            plan.forEachIndexed { i, _ ->
                Box(
                    Modifier.weight(1f).height(4.dp).clip(CircleShape)
                        .then(if (i <= plan.indexOf(step))
                            Modifier.background(C.grad)
                        else Modifier.background(C.surface2))
                )
            }
        }
        // Any key other than "vpn" or "notify" falls through to the apps card.
        when (step) {
            "vpn" -> Talk(
                Ic.shield, "Разрешите VPN",
                "Телефон спросит один раз. Нажмите «ОК» в окне, которое появится, " +
                        "и VPN будет включаться одной кнопкой."
            )

            "notify" -> if (!allowed) Talk(
                Ic.bell, "Включите уведомления",
                "Напомним, когда заканчивается подписка, и сообщим, если VPN выключился. " +
                        "Нажмите «Разрешить» в окне, которое появится."
            ) else Talk(
                Ic.bolt, "Разрешите работу в фоне",
                "Иначе телефон может усыпить приложение ради батареи: VPN отключится, " +
                        "а уведомления опоздают.",
                NotifyState.brandHint()
            )

            else -> {
                // A null list is shown as a count of 0 with an empty name line. With six apps, the
                // first four names are joined with ", " and " и другие" is appended.
                val many = apps ?: emptyList()
                Talk(
                    Ic.phone, "Банки и Госуслуги без VPN",
                    "С VPN они часто не открываются. На телефоне таких приложений: " +
                            "${many.size}. Пусть работают без него, а всё остальное через VPN.",
                    many.take(4).joinToString { it.name } +
                            if (many.size > 4) " и другие" else ""
                )
            }
        }
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The label and the click action branch on the same step/allowed conditions in the
            // same order, so the two must be changed together.
            GradButton(
                when {
                    step == "vpn" -> "Разрешить VPN"
                    step == "notify" && !allowed -> "Включить уведомления"
                    step == "notify" -> "Разрешить работу в фоне"
                    else -> "Пустить их без VPN"
                },
                Modifier.fillMaxWidth(),
                onClick = {
                    when {
                        // With a null vpnIntent the click does nothing.
                        step == "vpn" -> vpnIntent?.let(askVpn)

                        step == "notify" && !allowed -> askNotify()

                        step == "notify" -> {
                            // When askBackground returns false, the user is told the settings path
                            // to open by hand.
                            val opened = NotifyState.askBackground(context)
                            if (!opened) model.say(
                                "Откройте настройки телефона → Батарея → NO-INET VPN"
                            )
                        }

                        else -> {
                            // Add the found apps to the split list for mode 1 and switch to that mode
                            val cur = Prefs.splitApps(context, Prefs.EXCEPT)
                            // The found packages are appended to the list already stored for mode
                            // 1 rather than replacing it.
                            Prefs.setSplitApps(
                                context, Prefs.EXCEPT,
                                cur + (apps ?: emptyList()).map { it.pkg }
                            )
                            // Both prefs are written and split is set before model.applySplit
                            // runs, so the split is applied last.
                            Prefs.setSplitMode(context, Prefs.EXCEPT)
                            split.value = true
                            model.applySplit()
                        }
                    }
                }
            )
            // Skipping appends the step key plus a space, so "" becomes "vpn " and then "vpn
            // notify ".
            Text("Пропустить", style = body(14, FontWeight.Bold, C.muted),
                modifier = Modifier.clip(RoundedCornerShape(10.dp))
                    .clickable { skipped.value = skipped.value + "$step " }
                    .padding(horizontal = 20.dp, vertical = 12.dp))
        }
        }
}
