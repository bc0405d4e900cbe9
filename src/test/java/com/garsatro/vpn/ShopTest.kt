/*
 * Tests cabinet features against the local cabinet server's store: renaming and unlinking a
 * device, reissuing the key, paged history, promo codes, gifts, referral and loyalty status, news
 * articles, saving the year image, and the year summary after the session ends. SignedIn gives
 * each test a signed-in account. Each test sets up store rows before opening the cabinet, then
 * waits on the store or on screen text, because the calls finish on other threads. Gallery answers
 * the app's gallery writes for the image test.
 */
package com.garsatro.vpn

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import cabinet.Device
import cabinet.Gift
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import java.time.Instant
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The host's gallery (MediaStore), which Robolectric lacks: one picture, kept in a file. */
class Gallery : ContentProvider() {
    /**
     * One temp file backs every uri the app opens, so the bytes saved can be read back from file.
     */
    val file: File = File.createTempFile("gallery", ".png")
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, 1)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri) = "image/png"
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ShopTest {
    @get:Rule(order = 0) val work = WorkInit()
    @get:Rule(order = 1) val signed = SignedIn()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()
    private val store get() = Stand.server.store

    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)
    private fun back() = rule.onNodeWithContentDescription("Назад").performClick()

    @Test
    fun deviceRenamedDeletedAndLinkRevoked() {
        val sub = store.grant(signed.me, store.tariffs[0], 30, 3)
        sub.hwids["h1"] = Device("h1", "android", "Pixel 7")
        val link = sub.link
        rule.cabinet()
        rule.press("Управлять")
        // This phone registered itself first; the Pixel is the second row.
        rule.waitText("Pixel 7")
        rule.onAllNodesWithText("Имя").onLast().performClick()
        type("Рабочий")
        rule.press("Сохранить")
        // Waits on the store rather than the screen, so the rename is known to have reached the
        // server.
        rule.waitUntil(15_000) { sub.hwids["h1"]?.name == "Рабочий" }
        rule.waitText("Рабочий")
        rule.onAllNodesWithText("Отвязать").onLast().performClick()
        rule.waitText("Отвязать «Рабочий»?")
        // The confirm dialog's button has the same text as the row button; the last match is the
        // dialog's.
        rule.onAllNodesWithText("Отвязать").onLast().performClick()
        rule.waitUntil(15_000) { "h1" !in sub.hwids }
        rule.press("Перевыпустить ключ")
        rule.press("Перевыпустить")
        rule.waitToast("Ключ перевыпущен")
        assertNotEquals(link, sub.link)
    }

    @Test
    fun historyLoadsTheNextPage() {
        topUpPaid(signed.me, 777)
        // The 5 ms pause gives the 777 top-up an earlier time than the 34 that follow, so it sits
        // beyond the first page and shows only after "Показать ещё".
        Thread.sleep(5)
        repeat(34) { topUpPaid(signed.me, 100) }
        rule.cabinet()
        rule.press("История операций")
        rule.waitText("+100\u00A0₽")
        val list = rule.onNode(hasScrollToIndexAction())
        list.performScrollToNode(hasText("Показать ещё"))
        rule.press("Показать ещё")
        // performScrollToNode throws until such a node exists, so runCatching turns it into the
        // wait condition.
        rule.waitUntil(15_000) { runCatching { list.performScrollToNode(hasText("+777\u00A0₽")) }.isSuccess }
    }

    @Test
    fun wrongPromoRefusedThenOneApplied() {
        rule.cabinet()
        rule.press("Промокод")
        type("NOPE")
        rule.press("Применить")
        rule.waitText("Такого промокода нет")
        type("SPRING")
        rule.press("Применить")
        // The stand-in records the use after it sets the discount: the use is the last write.
        rule.waitUntil(15_000) { store.promoUses.isNotEmpty() }
        // single fails if more than one use was recorded, so the refused code must not have
        // counted as a use.
        assertEquals("SPRING", store.promoUses.single().promo.code)
        assertEquals(15, signed.me.discount?.percent)
    }

    @Test
    fun giftBoughtFromBalanceAndOneActivated() {
        topUpPaid(signed.me, 199)
        val other = store.addAccount("olga@mail.ru", "password2")
        // Seeds a gift under the other account with the code typed later; it stays first in the
        // list.
        store.gifts.add(Gift("GIFT-OLGA1", other, store.tariffs[0], 30, null, null, null, null))
        rule.cabinet()
        rule.press("Подарки")
        rule.press("Подарить за 199\u00A0₽")
        rule.waitUntil(15_000) { store.gifts.size == 2 }
        // A gift bought from the balance has no payment, and the 199 top-up exactly covers the 199
        // price, so the balance ends at 0.
        assertNull(store.gifts.last().payment)
        assertEquals(0L, store.balance(signed.me))
        rule.press("Активировать")
        type("GIFT-OLGA1")
        // The dialog's confirm button has the same text as the button that opened it; the last
        // match is taken.
        rule.onAllNodesWithText("Активировать").onLast().performClick()
        rule.waitUntil(15_000) { store.gifts.first().activatedBy != null }
        assertSame(signed.me, store.gifts.first().activatedBy)
    }

    @Test
    fun friendsLinkAndLoyaltyTiersShow() {
        rule.cabinet()
        rule.press("Пригласить друга")
        rule.waitText(signed.me.referralCode)
        back()
        rule.press("Мой статус")
        // The awaited text uses no-break spaces, as the app formats amounts.
        rule.waitText("До статуса «Серебро» осталось 1\u00A0000\u00A0₽")
        rule.waitText("Золото")
    }

    @Test
    fun newsArticleOpens() {
        rule.cabinet()
        rule.press("Новости")
        rule.press("Новые серверы в Польше")
        // The text is HTML in a TextView.
        rule.waitUntil(15_000) { rule.activity.window.decorView.texts().any { "Добавили серверы в Варшаве" in it } }
        assertEquals(Screen.ARTICLE, rule.activity.model.screen)
    }

    @Test
    fun yearImageIsWritten() {
        rule.cabinet()
        // The card that opens the summary shows only in season.
        if (Season.active()) rule.press("Смотреть итоги") else rule.runOnUiThread { rule.activity.model.go(Screen.YEAR) }
        // Registered under the "media" authority before saving, so the save finds this provider.
        val gallery = Robolectric.setupContentProvider(Gallery::class.java, "media")
        rule.press("Сохранить")
        rule.waitToast("Сохранено в галерею")
        // A PNG file starts with one signature byte followed by the letters "PNG", so bytes 1 to 3
        // show that an image was written.
        assertEquals("PNG", gallery.file.readBytes().copyOfRange(1, 4).decodeToString())
    }

    @Test
    fun yearSummaryAfterTheLoginExpiredAsksToSignInAgain() {
        store.grant(signed.me, store.tariffs[0], 30, 1)
        rule.cabinet()
        // the cabinet's load is over, so no call of it meets the ended session
        rule.waitForIdle()
        rule.waitUntil(15_000) { rule.activity.model.sub != null && !rule.activity.model.loading }
        // the session ends on the server: the access token and the refresh are refused
        synchronized(store) { store.sessions.forEach { it.ended = Instant.now() }; store.tokens.clear() }
        rule.runOnUiThread { rule.activity.model.go(Screen.YEAR) }
        rule.waitText("Войдите снова")
        // No "Сохранить" button means the summary itself never showed.
        rule.onAllNodesWithText("Сохранить").assertCountEquals(0)
    }
}
