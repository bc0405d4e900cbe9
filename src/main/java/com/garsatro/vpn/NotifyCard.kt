/*
 * Builds the notification-settings cards. NotifyCard re-reads the notification permission, the
 * background-work state and the time of the last background check each time the screen resumes,
 * and offers buttons that request whatever is missing. DeliveryTest starts a delivery test through
 * Codes.test, then polls Codes.testState once a second until it can show success, a timeout or a
 * failure message. CodesCard stores the "codes_keep" flag, calls CodeWatch.sync, and then shows
 * NotifyCard below its own card.
 */
package com.garsatro.vpn

import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import kotlinx.coroutines.delay

@Composable
fun NotifyCard(model: AppModel) {
    val ctx = LocalContext.current
    // The counter goes up on every ON_RESUME event. It is the key for the three remember calls
    // below, so their values are computed again each time the screen comes back.
    var resumes by remember { mutableIntStateOf(0) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { resumes++ }
    // Re-read on every resume, e.g. after returning from system settings.
    val allowed = remember(resumes) { NotifyState.allowed(ctx) }
    val background = remember(resumes) { NotifyState.background(ctx) }
    val lastCheck = remember(resumes) { Checks.lastBackground(ctx) }
    // The warning tint is used when either check fails.
    Column(Modifier.fillMaxWidth()
        .then(if (allowed && background) Modifier.glass(radius = 20.dp)
            else Modifier.glass(radius = 20.dp, tint = C.warn.copy(alpha = 0.4f)))
        .padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(if (allowed && background) "Всё настроено" else "Чтобы уведомления приходили сразу",
            style = body(15, FontWeight.ExtraBold))
        Step(allowed, "Уведомления разрешены", "Уведомления запрещены",
            "Пока запрещены, телефон ничего не покажет")
        if (!allowed) GradButton("Разрешить уведомления", Modifier.fillMaxWidth(),
            height = 46.dp, icon = Ic.bell) {
            // askAllowed returning false is treated as "no prompt could be shown", so the user
            // gets the settings path as a message instead.
            if (!NotifyState.askAllowed(ctx))
                model.say("Откройте настройки телефона → Уведомления → NO-INET VPN")
        }
        Step(background, "Работа в фоне разрешена", "Телефон может усыплять приложение",
            "Из-за экономии батареи уведомления опаздывают или приходят, только когда вы открываете приложение")
        if (!background) GradButton("Разрешить работу в фоне", Modifier.fillMaxWidth(),
            height = 46.dp, icon = Ic.bolt) {
            if (!NotifyState.askBackground(ctx))
                model.say("Откройте настройки телефона → Батарея → NO-INET VPN")
        }
        // Brand-specific extra hint; hidden on Samsung once background work is allowed.
        val hint = NotifyState.brandHint()
        // The hint is hidden only when background work is allowed on a device whose manufacturer
        // is "samsung" (case ignored). For example, "Samsung" with background false still shows
        // it.
        if (hint != null && !(background && Build.MANUFACTURER.equals("samsung", ignoreCase = true))) {
            Text(hint, style = body(12, FontWeight.Medium, C.text2))
            Text("Открыть настройки приложения →", Modifier
                .clickable { NotifyState.openDetails(ctx) }.padding(vertical = 2.dp),
                style = body(13, FontWeight.ExtraBold, C.cyan))
        }
        // End-to-end delivery check, offered once notifications are allowed.
        if (allowed && model.api.loggedIn) DeliveryTest(model)
        // Zero means no background check has been recorded. Otherwise the milliseconds are divided
        // down to seconds for agoText, e.g. 90_000 becomes 90.
        Text(
            if (lastCheck == 0L) "В фоне приложение ещё не проверяло новости"
            else "Последняя проверка в фоне: " + agoText(lastCheck / 1000),
            style = body(12, FontWeight.Medium, C.muted))
    }
}
@Composable
private fun DeliveryTest(model: AppModel) {
    val ctx = LocalContext.current
    // Stays true from the button press until Codes.test returns or throws.
    var busy by remember { mutableStateOf(false) }
    // Result line and its colour; null hides it.
    var note by remember { mutableStateOf<Pair<String, Color>?>(null) }
    // Bumped after each accepted test request; restarts the watcher below.
    var run by remember { mutableIntStateOf(0) }
    LaunchedEffect(run) {
        // Only the first component, the test start time, is used here.
        val (started) = Codes.testState(ctx)
        // Before any press, only pick up a test started within the last 15 minutes.
        if (run == 0 && System.currentTimeMillis() - started > 900_000) return@LaunchedEffect
        // Every exit path sets note before breaking. The only iteration that loops again is the
        // waiting branch.
        while (true) {
            val (at, ok) = Codes.testState(ctx)
            // For example, a test started 30 s ago gives 30_000, which is at most 45_000, so
            // polling continues. At 50 s the failure text is shown instead.
            val age = System.currentTimeMillis() - at
            if (ok > 0) {
                note = "Сигнал дошёл: уведомления и коды приходят сразу" to C.ok
            } else if (age <= 45_000) {
                // Keep waiting for the delivery report.
                note = "Закройте приложение. Уведомление придёт примерно через 10 секунд" to C.cyan
                // Changing run or leaving composition cancels the effect at this suspension point,
                // which ends the loop.
                delay(1_000)
                continue
            } else {
                note = (if (CodeWatch.needed(ctx))
                    "Сигнал Google не дошёл. Оставьте включённым «Всегда на связи»: уведомления придут напрямую с сайта. И разрешите автозапуск и работу в фоне."
                else
                    "Сигнал Google не дошёл: телефон закрывает приложение или нет связи с Google. Разрешите автозапуск и работу в фоне.") to C.warn
            }
            break
        }
    }
    GhostButton("Проверить доставку", Modifier.fillMaxWidth(), height = 46.dp, loading = busy) {
        // Clears the previous result before the new request.
        busy = true; note = null
        model.viewModelScope {
            // A null result means the request was accepted. A string is the reason it failed, and
            // any exception is turned into its human text through api(e).
            val why = try { Codes.test(ctx.applicationContext) } catch (e: Exception) { api(e).human }
            busy = false
            // Bumping run restarts the LaunchedEffect, so polling begins for the new test.
            if (why == null) run++ else note = why to C.warn
        }
    }
    note?.let { (text, color) -> Text(text, style = body(12, FontWeight.Bold, color)) }
}
@Composable
fun CodesCard(model: AppModel) {
    val ctx = LocalContext.current
    // Read once with a default of true. The remember has no key, so later changes come only from
    // the switch.
    var keep by remember { mutableStateOf(Prefs.flag(ctx, "codes_keep", true)) }
    Column(Modifier.fillMaxWidth().glass(radius = 20.dp).padding(16.dp)) {
        SwitchRow("Всегда на связи",
            "Платежи, подписка, ответы поддержки и коды придут, даже если приложение закрыто или Google недоступен. Пока VPN выключен, в шторке виден тихий значок",
            keep) {
            // The flag is stored before CodeWatch.sync is called.
            keep = it; Prefs.setFlag(ctx, "codes_keep", it); CodeWatch.sync(ctx)
        }
    }
    // Placed after the Column, so it is not part of this card.
    NotifyCard(model)
}
@Composable
private fun Step(ok: Boolean, title: String, offTitle: String, hint: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon2(if (ok) Ic.check else Ic.alert, if (ok) C.ok else C.warn, 18.dp)
        // The weight makes the text take the width left after the icon.
        Column(Modifier.weight(1f)) {
            Text(if (ok) title else offTitle, style = body(14, FontWeight.Bold))
            if (!ok) Text(hint, style = body(12, FontWeight.Medium, C.muted))
        }
    }
}
