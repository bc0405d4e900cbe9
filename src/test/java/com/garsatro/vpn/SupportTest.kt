package com.garsatro.vpn

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import cabinet.Ticket
import cabinet.TicketMessage
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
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
    private val store get() = Stand.server.store

    @Before fun signedIn() {
        store.addAccount("ivan@mail.ru", "password1")
        rule.signIn("ivan@mail.ru", "password1")
        rule.waitText("Позже")
        rule.tap("Позже")
    }

    private fun toSupport() { rule.tap("Поддержка"); rule.waitScreen(Screen.SUPPORT) }

    @Test
    fun ticketWithCategoryAndAttachmentIsListedAndOpens() {
        toSupport()
        rule.tap("Написать")
        rule.tap("Устройства")
        rule.type("Опишите проблему подробнее", "Не вижу второй телефон")
        // Системный выбор файла: его ответ даёт тест.
        val uri = Uri.parse("content://files/screen.png")
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        rule.tap("+ Прикрепить файл")
        val pick = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitText("screen.png")
        rule.tap("Отправить")
        rule.waitScreen(Screen.TICKET)
        rule.waitText("[Устройства]")
        val t = store.tickets.values.single()
        assertEquals("Устройства", t.title)
        assertEquals(1, t.messages.single().media!!.length())
        rule.runOnUiThread { rule.activity.model.back() }
        rule.waitScreen(Screen.SUPPORT)
        rule.tap("Устройства")
        rule.waitScreen(Screen.TICKET)
        assertEquals(t.id, rule.activity.model.ticketId)
    }
}
