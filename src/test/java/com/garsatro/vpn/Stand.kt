/*
 * What the tests share: the stand-in cabinet server, started once for the JVM (it binds port 443
 * on 127.0.0.1), with a fresh in-memory state for each test; the reset of the app's in-memory state
 * before a test; a sign-in through the app's own call; the app's service start requests played as
 * the system would; the texts of the Android views; the user's return from a system window; and
 * small waits on the Compose rule.
 */
package com.garsatro.vpn

import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.RecomposerInfo
import androidx.compose.ui.test.hasText
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import cabinet.Account
import cabinet.CabinetServer
import cabinet.Store
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast

object Stand {
    val server: CabinetServer by lazy { CabinetServer().start() }

    /** A fresh state for the stand-in; the server starts on first use. */
    fun fresh(): Store = Store().also { server.store = it }
}

/**
 * What the app's state outside the preferences would be in a new process, for a test that starts
 * it: a fresh stand-in, nobody signed in, no login code shown, the VPN off, no kept pings and no
 * servers marked down. Answers the new store.
 */
fun resetApp(ctx: Context): Store = Stand.fresh().also {
    Api(ctx).logout(); Codes.reset(ctx)
    VpnStatus.state.value = VpnState.OFF; VpnStatus.error.value = null; VpnStatus.serverName.value = null
    Xray.forget(); Xray.clearDown()
}

/**
 * Signs [a] (password "password1") in through the app's own Cabinet call, as LOGIN would; with the
 * second factor on, nothing is stored and the answer is the challenge.
 */
fun apiSignIn(a: Account) = runBlocking { Cabinet(Api(ApplicationProvider.getApplicationContext())).emailLogin(a.email!!, "password1") }

/** The next start request the app made for service [T], taking the others out of the way. */
inline fun <reified T : Service> nextStart(): Intent? = generateSequence { shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedService }
    .firstOrNull { it.component?.className == T::class.java.name }

/** The system's part: the start request the app made for service [T] reaches it (destroy it after). */
inline fun <reified T : Service> startRequested(): ServiceController<T>? =
    nextStart<T>()?.let { Robolectric.buildService(T::class.java, it).create().startCommand(0, 1) }

/** The texts of the TextViews under this view (an AndroidView's text is not in the Compose tree). */
fun View.texts(): List<String> = if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() }
    else listOfNotNull((this as? TextView)?.text?.toString())

/** Waits, with the app's own threads running, until a node with this text shows. */
fun AndroidComposeTestRule<*, *>.waitText(text: String, substring: Boolean = true, ms: Long = 15_000) =
    waitUntil(ms) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

/** Waits until the latest toast says [text]. */
fun AndroidComposeTestRule<*, *>.waitToast(text: String, ms: Long = 15_000) =
    waitUntil(ms) { ShadowToast.getTextOfLatestToast() == text }

/** The user comes back from a system window to the app. */
fun AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>.comeBack() {
    activityRule.scenario.moveToState(Lifecycle.State.STARTED)
    activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
}

/**
 * What Android does around the app and Robolectric leaves out, for a rule that goes before the
 * activity's: the merged manifest's WorkManager start-up provider (Robolectric reads no library
 * manifest); a window manager that gives a wrap-content window (a dialog) the size it asked for
 * (Robolectric's own gives it the whole screen, so the dialog is measured at two widths on every
 * frame, a text field in it lays its text out anew each time and asks for the next frame, and
 * Compose never gets idle); and a main thread that outlives the test. A screen's call still under
 * way when the test ends finishes on a worker thread (Compose's test runs the screens' coroutines
 * unconfined), and its state write there posts Compose's snapshot notice to the main looper, which
 * Robolectric empties between tests: Compose's main dispatcher, kept for the whole class, would
 * wait for that message for ever, and no later test would get idle. So the rule waits, at most
 * 15 s, until the test's compositions have shut down, their cancelled coroutines included, and
 * runs what they posted.
 */
class WorkInit : ExternalResource() {
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    private val recomposers = ConcurrentHashMap.newKeySet<RecomposerInfo>()
    private lateinit var watch: Job

    override fun before() {
        System.setProperty("robolectric.windowManager.useRequestedSize", "true")
        watch = scope.launch { Recomposer.runningRecomposers.collect { recomposers += it } }
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
    }

    override fun after() {
        watch.cancel()
        val shutDown = recomposers.map { r -> scope.launch { r.state.first { it == Recomposer.State.ShutDown } } }
        val main = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 15_000
        while (shutDown.any { it.isActive } && System.currentTimeMillis() < end) main.idle()
        main.idle()
    }
}
