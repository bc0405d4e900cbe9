package com.garsatro.vpn

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule(order = 0) val work = WorkInit()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Before fun stand() { Stand.fresh() }

    @Test
    fun firstStartShowsSetup() {
        rule.waitForIdle()
        assertEquals(Screen.SETUP, rule.activity.model.screen)
    }
}
