/*
 * The active discount: its size and code, where it applies and until when.
 */
package com.garsatro.vpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Shows the offer's fields exactly as received, with no checks of their own: the title, the note,
 * then the validity line in cyan.
 */
@Composable
fun OfferCard(o: Offer) {
    Column(Modifier.fillMaxWidth().gradCard(20.dp).padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(o.title, style = display(18))
        Text(o.note, style = body(13, FontWeight.Medium, C.text2))
        // untilText is glued straight after «Действует », so it has to read as the end of that
        // phrase.
        Text("Действует " + o.untilText, style = body(12, FontWeight.Bold, C.cyan))
    }
}
