/*
 * Tests Updater.download against a fresh stand. When the file's SHA-256 matches the offer, the
 * saved bytes equal the stand's APK and Updater.downloaded returns that file. An offer with
 * another checksum makes the download throw ApiError and leaves no update file in the cache.
 */
package com.garsatro.vpn

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun downloadIsKeptOnlyWhenItsShaMatchesTheOffer() = runBlocking {
        Stand.fresh()
        val u = Updater.latest()
        // Holds the last progress value reported, which must end at 1f.
        var p = 0f
        val f = Updater.download(ctx, u) { p = it }
        assertEquals(1f, p)
        assertArrayEquals(Stand.server.apk, Updater.downloaded(ctx)!!.readBytes())
        assertEquals(f, Updater.downloaded(ctx))
        // Другая сумма: файл не остаётся, ставить нечего.
        val bad = runCatching { Updater.download(ctx, u.copy(sha256 = "0".repeat(64))) {} }.exceptionOrNull()
        assertTrue(bad is ApiError)
        assertNull(Updater.downloaded(ctx))
        assertEquals(0, ctx.cacheDir.listFiles()!!.count { it.name.startsWith("update") })
    }
}
