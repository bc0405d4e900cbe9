/*
 * What the tests share: the stand-in cabinet server, started once for the JVM (it binds port 443
 * on 127.0.0.1), with a fresh in-memory state for each test, and small waits on the Compose rule.
 */
package com.garsatro.vpn

import androidx.compose.ui.test.hasText
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.rules.ExternalResource
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import cabinet.CabinetServer
import cabinet.Store

object Stand {
    val server: CabinetServer by lazy { CabinetServer().start() }

    /** A fresh state for the stand-in; the server starts on first use. */
    fun fresh(): Store = Store().also { server.store = it }
}

/** Waits, with the app's own threads running, until a node with this text shows. */
fun AndroidComposeTestRule<*, *>.waitText(text: String, substring: Boolean = true, ms: Long = 15_000) =
    waitUntil(ms) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

/**
 * What Android's merged manifest does before the app starts: Robolectric reads no library
 * manifest, so WorkManager's start-up provider never runs. A rule that goes before the activity's.
 */
class WorkInit : ExternalResource() {
    override fun before() = WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
}
