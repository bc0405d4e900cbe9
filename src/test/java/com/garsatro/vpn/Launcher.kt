/*
 * The start. Robolectric is this app's host here, so the launcher does the host's part and no
 * more: it starts the stand-in cabinet server, launches GarsaTroApp and MainActivity (the TUN
 * device stand-in is registered in robolectric.properties), and saves a screenshot of the first
 * screen to target/start.png. Run it with the README's start command.
 */
package com.garsatro.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class Launcher {
    @get:Rule(order = 0) val server = object : ExternalResource() { override fun before() { Stand.server } }
    @get:Rule(order = 1) val work = WorkInit()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        val root = rule.activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("GarsaTro VPN started on ${rule.activity.model.screen}; screenshot: target/start.png")
    }
}
