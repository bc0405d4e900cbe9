/*
 * Runs the first-launch setup wizard and a card asking about newly seen apps. installedApps loads
 * launchable apps off the main thread, and SetupScreen turns them plus the current VPN and
 * notification permission state into a fixed list of steps. It shows the first step that is
 * neither finished nor deferred, drawn by SetupScreenBody. Permission state is re-read each time
 * the screen resumes, so returning from a system dialog moves the wizard on. When no step remains, setup is recorded and
 * the app navigates home; NewAppsCard separately offers to exempt apps in m.newApps.
 */
package com.garsatro.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Step keys, used both in the plan and inside the saved skipped string.
 */
private const val APPS = "apps"
private const val NOTIFY = "notify"
private const val VPN = "vpn"

/**
 * Lists apps that have a launcher activity, once per package and excluding this app, sorted by
 * visible label; the PackageManager work runs on Dispatchers.IO.
 */
suspend fun installedApps(ctx: Context): List<AppItem> = withContext(Dispatchers.IO) {
    val pm = ctx.packageManager
    val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    pm.queryIntentActivities(main, 0)
        .map { it.activityInfo.applicationInfo }
        .distinctBy { it.packageName }
        .filter { it.packageName != ctx.packageName }
        .map {
            AppItem(
                it.packageName,
                it.loadLabel(pm).toString(),
                it.category == 0,
            )
        }
        .sortedBy { it.name }
}

@Composable
fun SetupScreen(m: AppModel, askVpn: (Intent) -> Unit, askNotify: () -> Unit) {
    val ctx = LocalContext.current
    var rev by remember { mutableIntStateOf(0) }
    // Bumping rev on every resume invalidates the remember(rev) values below, so permissions are
    // checked again after the user comes back from a system screen.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { rev++ }

    // Deferred step keys are appended into one string and survive recreation; a step counts as
    // deferred when its key occurs in this string.
    val skipped = rememberSaveable { mutableStateOf("") }
    var apps by remember { mutableStateOf<List<AppItem>?>(null) }
    LaunchedEffect(Unit) { apps = installedApps(ctx).filter { it.ru } }

    // VpnService.prepare returns null once VPN consent exists; if it throws, runCatching also
    // yields null, so the VPN step then counts as ready.
    val vpnIntent = remember(rev) { runCatching { VpnService.prepare(ctx) }.getOrNull() }
    val notifyOk = remember(rev) { NotifyState.allowed(ctx) }
    val bgOk = remember(rev) { NotifyState.background(ctx) }
    val splitMode = remember { mutableStateOf(Prefs.splitMode(ctx) != Prefs.ALL) }

    val ru = apps

    // A step counts as done when nothing is left for the user to allow there.
    fun ready(step: String): Boolean = when (step) {
        VPN -> vpnIntent == null
        NOTIFY -> notifyOk && bgOk
        else -> splitMode.value || ru.isNullOrEmpty()
    }
    // The plan is built once, when the app list first arrives, and is not rebuilt as steps finish.
    // The step counter therefore stays stable: if VPN is already allowed but notifications are
    // not, the plan is [NOTIFY, APPS] and the first screen reads 1 of 2.
    val plan = remember(ru == null) { if (ru == null) emptyList() else listOf(VPN, NOTIFY, APPS).filter { !ready(it) } }
    // The plan is empty while apps are still loading, so step is null and a spinner is shown until
    // the list arrives.
    val step = plan.firstOrNull { !ready(it) && it !in skipped.value }

    LaunchedEffect(ru, step) {
        // Checking ru != null keeps this from finishing setup during the loading phase, when step
        // is also null.
        if (ru != null && step == null) {
            Known.add(ctx, ru.map { it.pkg })
            Prefs.setFlag(ctx, "setup_done", true)
            // Navigates only if the user is still on the setup screen, so an effect that runs late
            // cannot pull them away from elsewhere.
            if (m.screen == Screen.SETUP) m.home(m.start)
        }
    }

    Background {
        if (step == null) {
            Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = C.cyan) }
            return@Background
        }
        BoxWithConstraints(Modifier.fillMaxSize().systemBarsPadding()) {
            SetupScreenBody(step, notifyOk, ru, plan, vpnIntent, askVpn, askNotify, ctx, m, skipped, splitMode)
        }
    }
}

@Composable
fun Talk(icon: ImageVector, title: String, text: String, note: String? = null) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Box(Modifier.size(104.dp).gradCard(32.dp), Alignment.Center) {
            Icon2(icon, C.cyan, 46.dp)
        }
        Text(title, textAlign = TextAlign.Center, style = display(24))
        Text(text, textAlign = TextAlign.Center, style = body(16, FontWeight.Medium, C.text2))
        if (note != null) {
            Text(note, textAlign = TextAlign.Center, style = body(13, FontWeight.Medium, C.muted))
        }
    }
}

@Composable
fun NewAppsCard(m: AppModel) {
    val newApps = m.newApps
    if (newApps.isEmpty()) return
    Column(
        Modifier.fillMaxWidth().glass(20.dp, C.line2).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            if (newApps.size == 1) "Пустить «${newApps[0].name}» без VPN?"
            else "Пустить новые приложения без VPN?",
            style = body(15, FontWeight.ExtraBold),
        )
        Text(
            if (newApps.size == 1) "С VPN оно может не открываться."
            else newApps.take(3).joinToString { it.name } + (if (newApps.size > 3) " и ещё ${newApps.size - 3}" else ""),
            style = body(13, FontWeight.Medium, C.text2),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GradButton("Да, без VPN", Modifier.weight(1f), 44.dp) { m.answerNewApps(true) }
            GhostButton("Не надо", Modifier.weight(1f), 44.dp, C.text2) { m.answerNewApps(false) }
        }
    }
}
