/*
 * Drives the support part of MainActivity under Robolectric against the stand server, checking
 * both what the Compose UI shows and what reaches Stand.server.store. Rules apply outermost-first
 * by order, so WorkInit and SignedOut are in place before the activity rule launches MainActivity.
 * Before each test an account is added, signed in through the UI and past the "Позже" button. Each
 * test then reaches support through toSupport.
 */
package com.garsatro.vpn

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextClearance
import cabinet.Ticket
import cabinet.TicketMessage
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SupportTest {
    @get:Rule(order = 0) val work = WorkInit()
    @get:Rule(order = 1) val out = SignedOut()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter rather than a stored value: each use reads Stand.server.store anew, so it follows
     * whatever server the stand holds at that moment.
     */
    private val store get() = Stand.server.store

    @Before fun signedIn() {
        store.addAccount("ivan@mail.ru", "password1")
        rule.signIn("ivan@mail.ru", "password1")
        rule.press("Позже")
    }

    private fun toSupport() { rule.press("Поддержка"); rule.waitScreen(Screen.SUPPORT) }

    @Test
    fun ticketWithCategoryAndAttachmentIsListedAndOpens() {
        toSupport()
        rule.press("Написать")
        rule.press("Устройства")
        rule.type("Опишите проблему подробнее", "Не вижу второй телефон")
        // Системный выбор файла: его ответ даёт тест.
        val uri = Uri.parse("content://files/screen.png")
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        rule.press("+ Прикрепить файл")
        // Takes the picker intent the app started for a result; receiveResult then hands the uri
        // back to that same request as if the user had chosen it.
        val pick = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitText("screen.png")
        rule.press("Отправить")
        rule.waitScreen(Screen.TICKET)
        rule.waitText("[Устройства]")
        // single() fails unless exactly one ticket was created, and the chosen category is what
        // becomes its title.
        val t = store.tickets.values.single()
        assertEquals("Устройства", t.title)
        assertEquals(1, t.messages.single().media!!.length())
        rule.runOnUiThread { rule.activity.model.back() }
        rule.waitScreen(Screen.SUPPORT)
        rule.press("Устройства")
        rule.waitScreen(Screen.TICKET)
        assertEquals(t.id, rule.activity.model.ticketId)
    }

    @Test
    fun replyThenSupportAnswerArrivesByPollingThenClose() {
        // The ticket and its first non-admin message go straight into the store, so the app only
        // learns of them from the server.
        val t = Ticket(store.next(), store.accounts.single(), "Медленно").also { store.tickets[it.id] = it }
        t.messages.add(TicketMessage(store.next(), "Тормозит видео", false, null))
        toSupport()
        rule.press("Медленно")
        rule.waitText("Тормозит видео")
        rule.type("Ответ", "Сервер в Швеции")
        rule.press("Отправить")
        rule.waitUntil(15_000) { t.messages.size == 2 }
        store.supportReply(t.id, "Попробуйте Финляндию")
        // No UI action fetches the answer, so it has to appear through the app's polling, hence
        // the longer 20 s wait.
        rule.waitText("Попробуйте Финляндию", ms = 20_000)
        rule.press("Закрыть")
        rule.waitText("Если вопрос остался")
        assertEquals("closed", t.status)
        // Admin flags in order: the seeded message, the user's reply, then the support answer.
        assertEquals(listOf(false, false, true), t.messages.map { it.admin })
    }

    @Test
    fun quickHelpAnswersAndCallHumanFillsTheForm() {
        toSupport()
        val question = APP_FAQ.first().q
        // Пока статус ИИ не пришёл, вопрос получает ответ из FAQ, а не от помощника.
        rule.waitText("ИИ-помощник")
        rule.press(question)
        rule.waitText("В справке нет ответа")
        rule.press("Позвать человека")
        rule.waitText("Новое обращение")
        // With substring = false a field must hold exactly the question; the next check instead
        // finds a field that contains it after "Я: ".
        rule.onNode(hasSetTextAction() and hasText(question, substring = false)).assertExists()
        rule.onNode(hasSetTextAction() and hasText("Я: $question", substring = true)).assertExists()
    }

    @Test
    fun appFaqButtonOpensItsScreenAndDocumentTabShowsText() {
        rule.press("Кабинет")
        rule.press("Вопросы и ответы")
        rule.waitScreen(Screen.HELP)
        rule.press("Правила")
        // Документ — HTML в TextView (AndroidView), его текст не в дереве Compose.
        rule.waitUntil(15_000) { rule.activity.window.decorView.texts().any { "Сервис нельзя использовать" in it } }
        rule.press("Вопросы")
        rule.press(APP_FAQ[1].q)
        rule.press(APP_FAQ[1].button!!)
        rule.waitScreen(Screen.SERVERS)
    }

    @Test
    fun diagDraftFillsTheFormOnceAndBlankSubjectSendsNothing() {
        val m = rule.activity.model
        // Так DIAG оставляет черновик после неудачной починки.
        m.supportDraft = "Не работает VPN" to "Проверка: сайты не открываются"
        toSupport()
        rule.waitText("Новое обращение")
        rule.onNode(hasSetTextAction() and hasText("Проверка: сайты не открываются")).assertExists()
        // Opening support consumed the draft, which is what keeps it from filling the form a
        // second time.
        assertNull(m.supportDraft)
        rule.onNode(hasSetTextAction() and hasText("Не работает VPN")).performTextClearance()
        rule.press("Отправить")
        // With the subject cleared, sending only shows this notice, and the store still has no
        // ticket.
        rule.waitText("Заполните тему и сообщение")
        assertTrue(store.tickets.isEmpty())
    }
}
