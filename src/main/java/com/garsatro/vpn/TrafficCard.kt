/*
 * Traffic of the subscription: used of the limit with a bar, or the amount used when the tariff
 * has no limit.
 */
package com.garsatro.vpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun TrafficCard(sub: Sub) {
    Column(Modifier.fillMaxWidth().glass(20.dp).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row {
            Text("Трафик", Modifier.weight(1f), style = body(15, FontWeight.ExtraBold))
            Text(if (sub.trafficLimit <= 0) String.format(java.util.Locale.US, "%.1f ГБ · без лимита", sub.trafficUsed)
                else sub.trafficText, style = body(13, FontWeight.Bold, C.text2))
        }
        if (sub.trafficLimit > 0) LinearProgressIndicator(
            { (sub.trafficUsed / sub.trafficLimit).toFloat().coerceIn(0f, 1f) },
            Modifier.fillMaxWidth(), color = C.cyan, trackColor = C.surface2)
    }
}
