/*
 * One line under the renew button while autopay is on: when the balance will be charged. A tap
 * leads to the top-up, since autopay pays from the balance.
 */
package com.garsatro.vpn

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun AutopayShort(model: AppModel, sub: Sub) {
    if (!sub.autopay || sub.isTrial) return
    Text("Автопродление включено: спишем с баланса за ${sub.autopayDays} " +
        plural(sub.autopayDays, "день", "дня", "дней") + " до конца",
        Modifier.clickable { model.go(Screen.TOPUP) }.padding(horizontal = 4.dp),
        style = body(12, FontWeight.Bold, C.muted))
}
