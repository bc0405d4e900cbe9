/*
 * Renders a lazy-list card with a heading, an explanation and one button; the button calls choose
 * with the value 1, saves the union of the picked set and local, then reports the result through
 * model.say.
 */
package com.garsatro.vpn

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.BypassLocalAppsCard(local: Set<String>, context: Context, model: AppModel, mode: MutableIntState, picked: MutableState<Set<String>>, query: MutableState<String>,) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .glass(18.dp)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Банк или Госуслуги не открываются?", style = body(15, FontWeight.ExtraBold))
        Text(
            "Банки и сервисы из белых списков операторов: Госуслуги, магазины, карты, соцсети, кино. " +
                    "Одна кнопка, и они работают без VPN, а остальное через него. " +
                    "Игры и другие приложения не трогаем.",
            style = body(13, FontWeight.Medium, C.text2)
        )
        // The label shows local.size, not how many packages the save adds, so it stays the same
        // even when some of local are already picked.
        GradButton(
            "Пустить их без VPN · ${local.size}",
            Modifier.fillMaxWidth(),
            46.dp,
            icon = Ic.shield,
        ) {
            appsScreenChoose(context, mode, picked, query, Prefs.EXCEPT)
            // picked.value is read only after choose returns, so whatever choose leaves in picked
            // is merged; set union drops duplicates, e.g. picked {a} plus local {a, b} saves {a,
            // b}.
            appsScreenSave(context, picked, mode, picked.value + local)
            model.say("Готово, эти приложения работают без VPN")
        }
    }
}
