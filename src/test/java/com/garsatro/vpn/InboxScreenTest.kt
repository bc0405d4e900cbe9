/*
 * Shows the inbox UI with two unread messages added before launch. It checks the unread count in
 * the bell's description, swipe-to-dismiss on one item, and clearing all. The final Inbox.load
 * rereads storage, proving the clear was saved and not just shown.
 */
package com.garsatro.vpn

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class InboxScreenTest {
    /**
     * In seconds, the unit of Msg's time field; message a is set one minute older than b.
     */
    private val now = System.currentTimeMillis() / 1000
    @get:Rule(order = 0) val work = WorkInit()
    @get:Rule(order = 1) val start = Start {
        keep(sub())
        Inbox.add(ctx, Msg("a", "Скидка на продление", "Только до пятницы", "", 0, "", now - 60, false, false))
        Inbox.add(ctx, Msg("b", "Ответ поддержки", "Мы ответили на обращение", "", 0, "", now, false, true))
    }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun aSwipedMessageGoesAndClearEmptiesTheInbox() {
        rule.onNodeWithContentDescription("Уведомления, новых: 2").performClick()
        rule.waitText("Ответ поддержки")
        // Picks the row that holds Скидка на продление and carries the Убрать custom action: the
        // swipeable container rather than the text node.
        rule.onNode(hasAnyDescendant(hasText("Скидка на продление")) and SemanticsMatcher("swipe away") {
            it.config.getOrNull(SemanticsActions.CustomActions)?.any { a -> a.label == "Убрать" } == true
        }).performTouchInput { swipeRight() }
        // Only b remains, so the swipe removed a from Inbox.items.
        rule.waitFor { Inbox.items.value.map { it.id } == listOf("b") }
        rule.onNodeWithText("Скидка на продление").assertDoesNotExist()
        rule.onNodeWithText("Очистить всё").performClick()
        rule.waitText("Пока тихо")
        Inbox.load(start.ctx)
        assertEquals(emptyList<Msg>(), Inbox.items.value)
    }
}
