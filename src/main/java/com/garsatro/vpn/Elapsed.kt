/*
 * How long the tunnel has been up, counted from VpnStatus.since (elapsedRealtime of the moment it
 * came up) and redrawn once a second: "12:05", or "1:02:05" past an hour.
 */
package com.garsatro.vpn

import android.os.SystemClock
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.delay

@Composable
fun Elapsed() {
    var now by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    LaunchedEffect(Unit) { while (true) { delay(1_000); now = SystemClock.elapsedRealtime() } }
    val s = ((now - VpnStatus.since) / 1000).coerceAtLeast(0)
    Text(
        if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%02d:%02d".format(s / 60, s % 60),
        style = body(15, FontWeight.Bold, C.text2),
    )
}
