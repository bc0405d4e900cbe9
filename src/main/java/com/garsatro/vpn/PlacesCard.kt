/*
 * Device places of the subscription: how many are taken of the limit (once the count has loaded);
 * a tap opens the devices screen.
 */
package com.garsatro.vpn

import androidx.compose.foundation.clickable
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

@Composable
fun PlacesCard(model: AppModel, sub: Sub) {
    // The map is keyed by subscription id and has no entry until that subscription's device count
    // has been loaded.
    val used = model.devicesBySub[sub.id]
    Row(
        Modifier.fillMaxWidth().glass(20.dp).clickable { model.openDevices() }.padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon2(Ic.phone, C.cyan, 22.dp)
        Column(Modifier.weight(1f)) {
            Text("Устройства", style = body(15, FontWeight.ExtraBold))
            // With a limit of 5 and 2 devices it reads «Занято 2 из 5»; before the count arrives
            // it reads «Мест: 5». A loaded count of 0 still gives «Занято 0 из 5», because only
            // null falls back.
            Text(if (used == null) "Мест: ${sub.deviceLimit}" else "Занято $used из ${sub.deviceLimit}",
                style = body(12, FontWeight.Medium, C.muted))
        }
        // Only a label: the tap is handled by the whole row above.
        Text("Управлять", style = body(13, FontWeight.ExtraBold, C.cyan))
    }
}
