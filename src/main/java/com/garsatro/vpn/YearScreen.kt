/*
 * The year summary: gathers the season's figures into YearStats (days with the service this year,
 * lifetime traffic of the subscription, devices on the subscriptions, invited friends), draws them
 * as a picture (YearBitmapTask) and offers to save it to the gallery (SaveImageTask) or share it
 * (ShareImageTask).
 */
package com.garsatro.vpn

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.launch

/**
 * The figures load once, on first composition (LaunchedEffect keyed on Unit). Any exception in the
 * block, including a failed me() call or a failed picture, lands in err, and the screen keeps no
 * partial stats.
 */
@Composable
fun YearScreen(model: AppModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val image = remember { mutableStateOf<Bitmap?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        try {
            // The account already held in the model is reused; the cabinet is asked only when it
            // is null.
            val me = model.me ?: model.cab.me()
            val year = Season.year()
            // дни этого года с даты регистрации (или с 1 января) по сегодня, но не дальше 31 декабря
            val joined = me.created?.atZoneSameInstant(ZoneId.systemDefault())?.toLocalDate()
            // Counting starts from the later of January 1 and the registration day, and ends at
            // the earlier of today and December 31; the +1 counts both ends. Registered March 10
            // and seen June 1 gives 83 + 1 = 84 days. A start after the end gives a negative
            // count, which becomes 0.
            val from = maxOf(LocalDate.of(year, 1, 1), joined ?: LocalDate.of(year, 1, 1))
            val to = minOf(LocalDate.now(), LocalDate.of(year, 12, 31))
            val days = (ChronoUnit.DAYS.between(from, to) + 1).toInt().coerceAtLeast(0)
            // Without a current subscription the traffic is 0.0 and the cabinet is not asked.
            val gb = model.sub?.let { model.cab.lifetimeGb(it) } ?: 0.0
            // A subscription with no entry in devicesBySub adds 0.
            val devices = model.subs.sumOf { model.devicesBySub[it.id] ?: 0 }
            // A failed referral call alone is tolerated as 0 friends; the other calls abort the
            // whole summary.
            val friends = runCatching { model.cab.referral().total }.getOrDefault(0)
            // An empty registration text is passed as null.
            val stats = YearStats(year, me.name, dayText(me.created).ifEmpty { null }, days, gb, devices, friends)
            image.value = YearBitmapTask(ctx, stats).run()
        } catch (e: Exception) {
            err.value = e.human
        }
    }
    Page(model, "Итоги года") {
        val bmp = image.value
        // The spinner shows only while there is neither a picture nor an error; after an error
        // ErrorBox alone remains.
        if (bmp == null) { if (err.value == null) Spinner() }
        else {
            Image(bmp.asImageBitmap(), "Итоги года", Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)),
                contentScale = ContentScale.FillWidth)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GradButton("Сохранить", Modifier.weight(1f), 50.dp, Ic.check, busy.value) {
                    // busy is raised before the save starts and is cleared in finally, so it drops
                    // even when the save throws. Sharing keeps no such flag.
                    busy.value = true
                    scope.launch { try { SaveImageTask(model, ctx, bmp).run() } finally { busy.value = false } }
                }
                GhostButton("Поделиться", Modifier.weight(1f), 50.dp, C.cyan, Ic.send) {
                    scope.launch { ShareImageTask(ctx, bmp, model).run() }
                }
            }
        }
        ErrorBox(err.value)
    }
}
