/*
 * Checks Inbox storage: adding, replacing by id, removing, marking all read, and getting the same
 * list back after a reload. The expected order a then c follows their times, 3 and 2, newest
 * first.
 */
package com.garsatro.vpn

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InboxTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()

    private fun msg(id: String, at: Long, title: String = id) = Msg(id, title, "текст", "ticket", 7, "https://x.example/", at, false, true)

    @Test
    fun addFindRemoveReadAllAreKeptAcrossReload() {
        Inbox.load(ctx)
        Inbox.add(ctx, msg("a", 1)); Inbox.add(ctx, msg("b", 2))
        // The same id a with time 3 replaces the first entry instead of adding a second one.
        Inbox.add(ctx, msg("a", 3, "новый"))
        Inbox.remove(ctx, "b")
        // c is added after b's removal with time 2, so it ends up below a.
        Inbox.add(ctx, msg("c", 2))
        Inbox.readAll(ctx)
        Inbox.load(ctx)
        // Новые сверху; запись с тем же id заменена.
        assertEquals(listOf("a", "c"), Inbox.items.value.map { it.id })
        assertEquals("новый", Inbox.find(ctx, "a")?.title)
        assertEquals(msg("c", 2).copy(read = true), Inbox.find(ctx, "c"))
        assertNull(Inbox.find(ctx, "b"))
        assertTrue(Inbox.items.value.all { it.read })
    }
}
