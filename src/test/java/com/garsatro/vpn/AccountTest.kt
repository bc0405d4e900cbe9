package com.garsatro.vpn

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import cabinet.Phone
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Setup passed, nobody signed in, a fresh stand-in: the app starts on LOGIN. */
class SignedOut : ExternalResource() {
    override fun before() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // The flag is set before the reset and before the activity exists, so the app starts past
        // setup.
        Prefs.setFlag(ctx, Prefs.SETUP, true)
        resetApp(ctx)
    }
}

typealias Ui = AndroidComposeTestRule<*, MainActivity>

/**
 * The label must match the whole node text, not part of it; performTextInput adds to what the
 * field already holds.
 */
fun Ui.type(label: String, text: String) = onNode(hasSetTextAction() and hasText(label, substring = false)).performTextInput(text)
fun Ui.waitScreen(s: Screen) = waitUntil(15_000) { activity.model.screen == s }

fun Ui.signIn(email: String, pass: String) {
    waitScreen(Screen.LOGIN)
    type("Почта", email); type("Пароль", pass); press("Войти")
    waitScreen(Screen.VPN)
}

/** The last link of the mail log whose path is [path]. */
fun mailLink(path: String) = Stand.server.store.mails.last { "link=" in it && path in it }
    .substringAfter("link=").substringBefore(' ')

/** Opens a link as a browser would, without following redirects: the Location, else the page. */
fun open(url: String): String = (URL(url).openConnection() as HttpURLConnection).run {
    // With redirects off, a 3xx answer's Location comes back as a string, so calls can be chained.
    // Below 400 the body is read from inputStream; at 400 and above the body comes from
    // errorStream, because inputStream throws there.
    instanceFollowRedirects = false
    getHeaderField("Location") ?: (if (responseCode < 400) inputStream else errorStream).reader().readText()
}

/** The browser's part of an OAuth start: the provider's page, the site's return, the app's link. */
fun Ui.oauthBack(): String {
    var url: String? = null
    // nextStartedActivity takes each started intent off the queue, so intents without "/__oauth/"
    // are dropped while polling.
    waitUntil(15_000) { shadowOf(activity.application).nextStartedActivity?.dataString?.takeIf { "/__oauth/" in it }?.also { url = it } != null }
    // The inner open returns the site's return address. The outer open returns the app link it
    // redirects to.
    return open(open(url!!))
}

/** What Android does with a garsatro:// link for the singleTask activity. */
fun Ui.deliver(link: String) = runOnUiThread {
    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
}

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule(order = 0) val work = WorkInit()
    @get:Rule(order = 1) val out = SignedOut()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * This is a getter because resetApp puts a new store on the server for every test.
     */
    private val store get() = Stand.server.store

    @Test
    fun registerWithConsentConfirmByMailAndLand() {
        rule.waitScreen(Screen.LOGIN)
        rule.press("Регистрация")
        rule.type("Почта", "new@mail.ru")
        rule.type("Пароль", "abcdefgh")
        rule.waitText("слабый")
        rule.press("Придумать надёжный пароль")
        rule.waitText("надёжный")
        rule.press("Зарегистрироваться")
        rule.waitText("Отметьте согласие с документами")
        rule.waitText("политикой конфиденциальности")
        // The matches are counted once, then found again by index, so each click acts on the tree
        // as it is now.
        rule.onAllNodesWithText("Я ознакомлен(а)", substring = true).fetchSemanticsNodes().indices.forEach {
            rule.onAllNodesWithText("Я ознакомлен(а)", substring = true)[it].performSemanticsAction(SemanticsActions.OnClick)
        }
        rule.press("Зарегистрироваться")
        rule.waitText("Подтвердите почту")
        // Opening the link confirms the address on the server before the app is told.
        assertTrue(open(mailLink("/__mail/verify")).contains("подтверждена"))
        rule.press("Я подтвердил(а) почту")
        rule.waitScreen(Screen.VPN)
        assertTrue(rule.activity.model.api.loggedIn)
    }

    @Test
    fun wrongPasswordThenResetAndSignIn() {
        store.addAccount("ivan@mail.ru", "password1")
        rule.waitScreen(Screen.LOGIN)
        rule.type("Почта", "ivan@mail.ru")
        rule.type("Пароль", "wrong-pass")
        rule.press("Войти")
        rule.waitText("Неверная почта или пароль")
        rule.press("Забыли пароль?")
        rule.press("Прислать ссылку")
        rule.waitText("придёт ссылка для смены пароля")
        // The new password goes along as a query parameter, which completes the reset on the
        // server side.
        open(mailLink("/__mail/reset") + "&password=new-pass-2")
        rule.type("Пароль", "new-pass-2")
        rule.press("Войти")
        rule.waitScreen(Screen.VPN)
    }

    @Test
    fun twoFactorCodeFromAppChannel() {
        val a = store.addAccount("ivan@mail.ru", "password1").apply { twofa = true; phones["p1"] = Phone("p1", "Pixel") }
        rule.waitScreen(Screen.LOGIN)
        rule.type("Почта", "ivan@mail.ru"); rule.type("Пароль", "password1"); rule.press("Войти")
        rule.waitText("Мы прислали код на почту")
        rule.press("В приложение")
        rule.waitText("Код отправлен в приложение")
        // The code is the last one the server pushed to phone p1.
        rule.type("Код", a.phones["p1"]!!.codes.last().getString("code"))
        rule.press("Подтвердить")
        rule.waitScreen(Screen.VPN)
    }

    @Test
    fun telegramSignInOnceTheBotConfirms() {
        rule.waitScreen(Screen.LOGIN)
        rule.press("Telegram")
        rule.waitText("Ждём подтверждения…")
        // Opening the logged /__tg/start link stands in for the bot's confirmation.
        open(mailLink("/__tg/start"))
        rule.waitScreen(Screen.VPN)
        assertNotNull(store.accounts.single().telegramId)
    }

    @Test
    fun oauthReturnWithForgedStateIsRefusedWithItsOwnSignsIn() {
        rule.waitScreen(Screen.LOGIN)
        rule.press("Яндекс")
        val back = rule.oauthBack()
        // Only the state value is forged. Since the genuine link still signs in afterwards, the
        // refused attempt did not spend it.
        rule.deliver(back.replace(Regex("state=[^&]+"), "state=forged"))
        rule.waitForIdle()
        assertFalse(rule.activity.model.api.loggedIn)
        rule.deliver(back)
        rule.waitScreen(Screen.VPN)
        assertEquals("yandex", store.accounts.single().providers.keys.single())
    }

    @Test
    fun signOutFromCabinetReturnsToLogin() {
        store.addAccount("ivan@mail.ru", "password1")
        rule.signIn("ivan@mail.ru", "password1")
        rule.press("Кабинет")
        rule.press("Выйти из аккаунта")
        rule.press("Выйти")
        rule.waitScreen(Screen.LOGIN)
        assertFalse(rule.activity.model.api.loggedIn)
        // The session's end shows up on the server after the screen change, hence the wait.
        // single() also asserts exactly one session.
        rule.waitUntil(10_000) { store.sessions.single().ended != null }
    }
}
