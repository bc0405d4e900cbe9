/*
 * The subscription's headline card: tariff name, a state pill (active, trial or ended) and the end
 * date with the days left.
 */
package com.garsatro.vpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.style.TextOverflow

@Composable
fun SubHero(sub: Sub) {
    Column(Modifier.fillMaxWidth().gradCard(20.dp).padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(sub.title, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, style = display(20))
            // expired is checked first, so an expired trial shows «Закончилась» rather than
            // «Пробный».
            when {
                sub.expired -> Pill("Закончилась", C.danger)
                sub.isTrial -> Pill("Пробный", C.warn)
                else -> Pill("Активна", C.ok)
            }
        }
        // The same whole-number count goes into the text and into plural, which gets the forms for
        // one, few and many days.
        val days = sub.daysLeft.toInt()
        // An ended subscription shows only its end date, with no count of days left.
        Text(if (sub.expired) "Закончилась ${sub.endText}"
            else "До ${sub.endText} · ещё $days ${plural(days, "день", "дня", "дней")}",
            style = body(14, FontWeight.Bold, C.text2))
    }
}
