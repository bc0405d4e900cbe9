/*
 * Builds the sign-in and sign-up screen: LoginScreen holds the form state and network flows, then
 * passes that state and its action functions to LoginScreenContent for drawing, while the small
 * composables below draw tiles, provider buttons, the strength meter and consent rows. signIn
 * either finishes the login through afterLogin or switches mode to "code" when the server returns
 * a challenge. Registration validates locally, calls the server and moves to "confirm", after
 * which every resume retries signIn. The deeplink flow stores a token and a deadline, and an
 * effect keyed on the token polls until it ends. Long actions share the busy flag so they do not
 * overlap.
 */
package com.garsatro.vpn

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.PersistableBundle
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.security.SecureRandom

private const val DOCS = "https://acme.example/docs/"

// отображаемое название документа по его ключу
private fun docTitle(key: String) = when {
    // The checks run in order and the first match wins, so "public_offer" gets the offer title; a
    // key matching nothing is shown as the raw key.
    key.contains("offer", ignoreCase = true) -> "публичной офертой"
    key.contains("privacy", ignoreCase = true) -> "политикой конфиденциальности"
    key.contains("rules", ignoreCase = true) -> "правилами сервиса"
    key.contains("terms", ignoreCase = true) -> "пользовательским соглашением"
    else -> key
}

/**
 * Only offer, privacy and rules get an anchor; a "terms" key or any unmatched key links to the
 * bare documents page.
 */
private fun docUrl(key: String) = DOCS + when {
    key.contains("offer", ignoreCase = true) -> "#offer"
    key.contains("privacy", ignoreCase = true) -> "#privacy"
    key.contains("rules", ignoreCase = true) -> "#rules"
    else -> ""
}

/** Случайный пароль: по символу из каждого из 4 классов и ещё 10 букв и цифр, вперемешку. */
fun newPassword(): String {
    val lower = "abcdefghijkmnpqrstuvwxyz"
    val upper = "ABCDEFGHJKLMNPQRSTUVWXYZ"
    val digits = "23456789"
    val special = "-_!@#%"
    val rng = SecureRandom()
    fun pick(s: String) = s[rng.nextInt(s.length)]

    // One pick from each class guarantees all four classes are present; the special set is used
    // only here, so the result has exactly one special character.
    val required = listOf(pick(lower), pick(upper), pick(digits), pick(special))
    // With these 10 extra characters the password is always 14 long, which passwordScore rates 3
    // (length at least 12, four classes).
    val rest = (1..10).map { pick(lower + upper + digits) }
    // Shuffling with the same SecureRandom moves the four guaranteed characters away from fixed
    // leading positions.
    return (required + rest).shuffled(rng).joinToString("")
}

/** Оценка стойкости пароля: 0..3. */
fun passwordScore(p: String): Int {
    // The fourth class counts anything that is neither a letter nor a digit, spaces included; the
    // empty string has zero classes and scores 0.
    val classes = listOf(
        p.any { it.isLowerCase() }, p.any { it.isUpperCase() },
        p.any { it.isDigit() }, p.any { !it.isLetterOrDigit() },
    ).count { it }
    // For example, "abcdefgh" has one class and scores 0, and "abcdefg1" (length 8, two classes)
    // falls through to 1.
    if (p.length < 8 || classes < 2) return 0
    // For example, "Abcdefgh12!x" has length 12 and four classes, so it scores 3.
    if (p.length >= 12 && classes >= 3) return 3
    // Either condition alone is enough: "abcdefgh12" (length 10, two classes) scores 2, and so
    // does "Abcdefg1" (length 8, three classes).
    if (p.length >= 10 || classes >= 3) return 2
    return 1
}

/** Вход по почте и паролю; если сервер просит код – переходим к его вводу. */
suspend fun signIn(
    model: AppModel,
    email: MutableState<String>,
    pass: MutableState<String>,
    challenge: MutableState<String?>,
    channels: MutableState<List<String>>,
    info: MutableState<String>,
    code: MutableState<String>,
    mode: MutableState<String>,
) {
    // A null result means the server needed no extra code and the login is complete.
    val ch = model.cab.emailLogin(email.value, pass.value)
    if (ch == null) {
        model.afterLogin()
        return
    }
    challenge.value = ch.str("challenge")
    // The optional "choose" array becomes a list of strings; if it is missing the list is
    // empty.
    channels.value = ch.optJSONArray("choose")?.let { a -> List(a.length()) { a.getString(it) } }
        ?: emptyList()
    // An unknown or missing "via" leaves no info message while still moving to code entry.
    info.value = when (ch.str("via")) {
        "email" -> "Мы прислали код на почту ${ch.str("email")}"
        "telegram" -> "Мы прислали код в Telegram"
        "app" -> "Мы прислали код в приложение на другом телефоне"
        "both" -> "Мы прислали код в Telegram и на почту"
        else -> ""
    }
    code.value = ""
    mode.value = "code"
}

/**
 * Экран входа и регистрации: почта и пароль, регистрация с подтверждением,
 * вход через Яндекс/VK и по ссылке из Telegram (deeplink).
 */
@Composable
fun LoginScreen(m: AppModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    val tab = rememberSaveable { mutableIntStateOf(0) }

    // Режим экрана
    val mode = rememberSaveable { mutableStateOf("login") }

    // Почта и имя переживают поворот экрана, пароли – нет
    val email = rememberSaveable { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val pass2 = remember { mutableStateOf("") }
    val showPass = remember { mutableStateOf(false) }
    // The shared guard: run refuses to start while it is set, and the resume retry checks it too.
    val busy = remember { mutableStateOf(false) }
    val name = rememberSaveable { mutableStateOf("") }

    // Код подтверждения
    val challenge = remember { mutableStateOf<String?>(null) }
    // Cleared by signIn each time a new challenge arrives.
    val code = remember { mutableStateOf("") }
    val channels = remember { mutableStateOf<List<String>>(emptyList()) }

    // Сообщения
    val err = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf("") }

    // Ожидание входа через Telegram (deeplink), переживает поворот экрана
    val tgLink = rememberSaveable { mutableStateOf<String?>(null) }
    val tgToken = rememberSaveable { mutableStateOf<String?>(null) }
    val tgDeadline = rememberSaveable { mutableLongStateOf(0L) }
    val byQr = rememberSaveable { mutableStateOf(false) }

    // Документы для согласия и провайдеры входа, подгружаются с сервера
    val docs = remember { mutableStateOf(listOf("public_offer", "privacy_policy")) }
    val providers = remember { mutableStateOf(listOf("yandex", "vk")) }
    val agreed = remember { mutableStateListOf<String>() }

    // Пароль и код не сохраняются при пересоздании экрана, поэтому с экрана кода
    // (и с подтверждения без пароля) возвращаемся к форме входа
    remember {
        // This runs once, when the screen first enters composition. After recreation the saved
        // mode can point at a step whose password or code was lost, so those cases fall back to
        // the login form.
        if (mode.value == "code" || (mode.value == "confirm" && pass.value.isEmpty())) {
            mode.value = "login"
        }
        // The value is unused; remember only serves to run the block a single time.
        true
    }

    // Документы и провайдеры подгружаются параллельно
    LaunchedEffect(Unit) {
        // The lists start with built-in defaults, and each one is replaced independently when its
        // request returns.
        launch { loadConsentDocs(m, docs) }
        launch { loadOauthProviders(m, providers) }
    }

    // Опрос входа через Telegram, пока не истечёт срок ожидания
    LaunchedEffect(tgToken.value) {
        // A null token means no deeplink login is pending. Setting the token to null anywhere
        // restarts this effect with null, which ends the loop.
        val token = tgToken.value ?: return@LaunchedEffect
        while (true) {
            // The deadline is checked before each wait, so with a deadline of 300 000 ms and a 2
            // 500 ms interval the screen polls at most about 120 times.
            if (SystemClock.elapsedRealtime() >= tgDeadline.longValue) {
                tgToken.value = null
                err.value = "Время ожидания истекло, попробуйте ещё раз."
                return@LaunchedEffect
            }
            delay(2500)
            try {
                if (m.cab.deeplinkPoll(token)) {
                    tgToken.value = null
                    m.afterLogin()
                    return@LaunchedEffect
                }
            } catch (e: Exception) {
                // A status of 0 is treated as a network failure and polling continues; any other
                // status shows the server's error and stops the wait.
                val a = e.api()
                // сеть моргнула – ждём дальше до истечения срока
                if (a.status != 0) {
                    err.value = a.human
                    tgToken.value = null
                    return@LaunchedEffect
                }
            }
        }
    }

    /** Вход через Telegram: получаем ссылку и ждём подтверждения; при входе по QR ссылку не открываем. */
    fun startTg(qr: Boolean) {
        err.value = null
        m.oauthError = null
        busy.value = true
        scope.launch {
            try {
                val (token, url) = m.cab.deeplinkRequest()
                tgLink.value = url
                // The deadline is written before the token because setting the token starts the
                // polling effect, which reads the deadline right away.
                tgDeadline.longValue = SystemClock.elapsedRealtime() + 300_000
                byQr.value = qr
                tgToken.value = token
                // In QR mode the link is only stored in tgLink for the content to show, so it is
                // not opened on this device.
                if (!qr) openUrl(ctx, url)
            } catch (e: Exception) {
                err.value = e.api().human
            } finally {
                busy.value = false
            }
        }
    }

    /** Общая обёртка: сбрасывает ошибки, включает «занято», показывает человеческий текст ошибки. */
    fun run(block: suspend () -> Unit) {
        // A second call while busy is dropped silently, not queued.
        if (busy.value) return
        err.value = null; info.value = ""
        busy.value = true
        m.oauthError = null
        scope.launch {
            // Any exception, including one rethrown by register, is turned into human text in err;
            // busy is cleared on both success and failure.
            try { block() } catch (e: Exception) { err.value = e.human } finally { busy.value = false }
        }
    }

    /** Вход по почте и паролю: один путь для экрана и его помощников. */
    suspend fun signIn() = signInFromScreen(m, email, pass, challenge, channels, info, code, mode)

    /** Регистрация: проверяем форму, затем создаём аккаунт. */
    fun register() {
        val problem = when {
            !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email.value) -> "Проверьте адрес почты"
            pass.value.length < 8 -> "Пароль должен быть не короче 8 символов"
            pass.value != pass2.value -> "Пароли не совпадают"
            // Every current document key must be ticked, so if the server later replaces docs,
            // earlier ticks may no longer be enough.
            !agreed.containsAll(docs.value) -> "Отметьте согласие с документами"
            else -> null
        }
        if (problem != null) { err.value = problem; return }

        run {
            try {
                // A null result means the account is active at once, so the user is logged in with
                // the same email and password.
                if (m.cab.register(email.value, pass.value, name.value, docs.value) == null) {
                    // аккаунт сразу активен – входим
                    signIn()
                } else {
                    // In confirm mode the user must confirm the email first, and the resume
                    // handler below retries signIn.
                    mode.value = "confirm"
                }
            } catch (e: Exception) {
                // 428 – согласие не принято: синхронизируем состав документов с сервером
                val a = e.api()
                // On 428 the server's list of required documents replaces docs so the consent rows
                // match it; an empty list keeps the current docs.
                if (a.status == 428) {
                    val detail = (a.body as? JSONObject)?.optJSONObject("detail")
                    if (detail != null) {
                        // "documents" is used first, with "missing" as the fallback when it is
                        // absent.
                        val fresh = m.cab.docKeys(detail.optJSONArray("documents") ?: detail.optJSONArray("missing"))
                        if (fresh.isNotEmpty()) docs.value = fresh
                    }
                }
                // Rethrowing hands the error to run, which shows its text; the docs update above
                // has already happened.
                throw a
            }
        }
    }

    // Вернулись в приложение на экране подтверждения почты – пробуем войти
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Runs on every resume, but only in confirm mode and when no other action is in progress.
        if (mode.value == "confirm" && !busy.value) {
            submitSignIn(scope, email, pass, m, challenge, channels, info, code, mode, busy)
        }
    }

    // State is passed as mutable holders, not values, so the content can both read and change it;
    // the actions are passed as function references.
    Background {
        LoginScreenContent(
            model = m, scope = scope, ctx = ctx,
            mode = mode, tab = tab,
            email = email, pass = pass, pass2 = pass2, showPass = showPass, name = name,
            challenge = challenge, tgLink = tgLink, byQr = byQr,
            tgToken = tgToken, tgDeadline = tgDeadline,
            busy = busy, err = err, info = info, code = code, channels = channels,
            docs = docs, providers = providers, agreed = agreed,
            startTg = ::startTg, run = ::run, register = ::register,
            signIn = ::signIn,
            docTitle = ::docTitle, docUrl = ::docUrl,
        )
    }
}

/**
 * Draws the current step from the state LoginScreen holds: the Telegram wait (link or QR), the
 * code entry with its channels, the e-mail confirmation wait, the password reset, or the form
 * with its two tabs, sign-in and registration. Long actions go through run, which keeps the busy
 * flag and the error text.
 */
@Composable
private fun LoginScreenContent(
    model: AppModel, scope: CoroutineScope, ctx: Context,
    mode: MutableState<String>, tab: MutableIntState,
    email: MutableState<String>, pass: MutableState<String>, pass2: MutableState<String>,
    showPass: MutableState<Boolean>, name: MutableState<String>,
    challenge: MutableState<String?>, tgLink: MutableState<String?>, byQr: MutableState<Boolean>,
    tgToken: MutableState<String?>, tgDeadline: MutableLongState,
    busy: MutableState<Boolean>, err: MutableState<String?>, info: MutableState<String>,
    code: MutableState<String>, channels: MutableState<List<String>>,
    docs: MutableState<List<String>>, providers: MutableState<List<String>>, agreed: SnapshotStateList<String>,
    startTg: (Boolean) -> Unit, run: (suspend () -> Unit) -> Unit, register: () -> Unit,
    signIn: suspend () -> Unit,
    docTitle: (String) -> String, docUrl: (String) -> String,
) {
    // «Назад» с любого шага; ошибка прошлого шага тоже уходит
    val back = { err.value = null; loginFormBack(model, mode, pass, scope, info, code) }
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp).padding(top = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Logo(48.dp)
            Column {
                Text("GarsaTro VPN", style = display(24))
                Text("Вход в аккаунт", style = body(13, FontWeight.Medium, C.muted))
            }
        }
        // Пустой текст – отменённое действие, его не показываем
        ErrorBox(err.value?.ifEmpty { null } ?: model.oauthError)
        if (info.value.isNotEmpty()) InfoBox(info.value)

        val link = tgLink.value
        when {
            tgToken.value != null && link != null -> {
                // Ждём подтверждения в Telegram; опрос идёт в LoginScreen до срока tgDeadline
                Text(if (byQr.value) "Отсканируйте QR-код" else "Подтвердите вход в Telegram", style = display(20))
                if (byQr.value) {
                    Text("Откройте камеру на телефоне с Telegram и наведите на код, затем нажмите «Старт» у бота.",
                        style = body(14, FontWeight.Medium, C.text2))
                    Box(Modifier.fillMaxWidth(), Alignment.Center) { Qr(link, 240.dp) }
                } else {
                    Text("Нажмите «Старт» у бота в Telegram и вернитесь сюда: вход продолжится сам.",
                        style = body(14, FontWeight.Medium, C.text2))
                    GhostButton("Открыть Telegram ещё раз", Modifier.fillMaxWidth(), icon = Ic.send) { openUrl(ctx, link) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(18.dp), C.cyan, 2.dp)
                    Text("Ждём подтверждения…", style = body(13, FontWeight.Medium, C.muted))
                }
                GhostButton("Отмена", Modifier.fillMaxWidth(), color = C.text2) { tgToken.value = null }
            }
            mode.value == "code" -> {
                Text("Код для входа", style = display(20))
                Field(code.value, { code.value = it.filter(Char::isDigit).take(8) }, "Код", "123456")
                GradButton("Подтвердить", Modifier.fillMaxWidth(), 52.dp, loading = busy.value, enabled = code.value.isNotEmpty()) {
                    run { verifyTwofaCode(model, challenge, code) }
                }
                if (channels.value.isNotEmpty()) {
                    Text("Прислать код ещё раз", style = body(13, FontWeight.Bold, C.muted))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (c in channels.value) Chip(
                            when (c) { "telegram" -> "В Telegram"; "app" -> "В приложение"; else -> "На почту" }, false,
                        ) {
                            run {
                                when (c) {
                                    "telegram" -> sendTelegramCode(model, challenge, info)
                                    "app" -> sendAppCode(model, challenge, info)
                                    else -> sendEmailCode(model, challenge, info)
                                }
                            }
                        }
                    }
                }
                GhostButton("Назад", Modifier.fillMaxWidth(), color = C.text2, onClick = back)
            }
            mode.value == "confirm" -> {
                Talk(Ic.mail, "Подтвердите почту",
                    "Мы отправили письмо на ${email.value}. Перейдите по ссылке из письма и вернитесь сюда: вход продолжится сам.",
                    "письма нет – проверьте «Спам»")
                GradButton("Я подтвердил(а) почту", Modifier.fillMaxWidth(), 52.dp, loading = busy.value) { run { signIn() } }
                GhostButton("Назад", Modifier.fillMaxWidth(), color = C.text2, onClick = back)
            }
            mode.value == "forgot" -> {
                Text("Восстановление пароля", style = display(20))
                Text("Пришлём на почту ссылку, по которой можно задать новый пароль.", style = body(14, FontWeight.Medium, C.text2))
                Field(email.value, { email.value = it.trim() }, "Почта", "mail@example.ru")
                GradButton("Прислать ссылку", Modifier.fillMaxWidth(), 52.dp, loading = busy.value, enabled = email.value.isNotBlank()) {
                    run { sendPasswordReset(model, email, info, mode) }
                }
                GhostButton("Назад", Modifier.fillMaxWidth(), color = C.text2, onClick = back)
            }
            else -> {
                Segmented(listOf("Вход", "Регистрация"), tab.intValue) { tab.intValue = it; err.value = null; info.value = "" }
                if (tab.intValue == 0) {
                    Field(email.value, { email.value = it.trim() }, "Почта", "mail@example.ru")
                    PassField(pass, showPass, "Пароль")
                    GradButton("Войти", Modifier.fillMaxWidth(), 52.dp, loading = busy.value,
                        enabled = email.value.isNotBlank() && pass.value.isNotEmpty()) { run { signIn() } }
                    Text(
                        "Забыли пароль?",
                        Modifier.clip(RoundedCornerShape(8.dp)).clickable {
                            err.value = null; loginFormForgot(model, mode, pass, scope, info, code)
                        }.padding(6.dp),
                        style = body(13, FontWeight.ExtraBold, C.cyan),
                    )
                    Text("или войдите через", Modifier.fillMaxWidth(), textAlign = TextAlign.Center,
                        style = body(12, FontWeight.Bold, C.muted))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Tile(Ic.send, "Telegram", Modifier.weight(1f)) { if (!busy.value) startTg(false) }
                        Tile(Ic.phone, "QR-код", Modifier.weight(1f)) { if (!busy.value) startTg(true) }
                    }
                    if (providers.value.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        for (p in providers.value) SocialButton(p, model.oauthBusy == p, Modifier.weight(1f)) { model.oauthStart(p) }
                    }
                    GhostButton("У меня есть ключ подписки", Modifier.fillMaxWidth(), color = C.text2, icon = Ic.key) {
                        model.go(Screen.KEY)
                    }
                } else {
                    Field(name.value, { name.value = it }, "Имя", "Как к вам обращаться")
                    Field(email.value, { email.value = it.trim() }, "Почта", "mail@example.ru")
                    PassField(pass, showPass, "Пароль")
                    if (pass.value.isNotEmpty()) Strength(passwordScore(pass.value))
                    PassField(pass2, showPass, "Пароль ещё раз")
                    Text(
                        "Придумать надёжный пароль",
                        Modifier.clip(RoundedCornerShape(8.dp)).clickable {
                            loginFormSuggestPassword(ctx, model, pass, pass2, info, email)
                            showPass.value = true
                        }.padding(6.dp),
                        style = body(13, FontWeight.ExtraBold, C.cyan),
                    )
                    for (k in docs.value) Consent(docTitle(k), k in agreed, { openUrl(ctx, docUrl(k)) }) {
                        if (!agreed.remove(k)) agreed.add(k)
                    }
                    GradButton("Зарегистрироваться", Modifier.fillMaxWidth(), 52.dp, loading = busy.value, onClick = register)
                }
            }
        }
    }
}

/**
 * A tappable icon tile with a one-line label scaled by fit so it stays on one line.
 */
@Composable
private fun Tile(icon: ImageVector, label: String, modifier: Modifier, onClick: () -> Unit) {
    Column(
        modifier = modifier.glass(16.dp, C.line2)
            .clickable { onClick() }
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Icon2(icon, C.cyan, 20.dp)
        Text(
            label,
            modifier = Modifier.padding(horizontal = 6.dp).fit(),
            maxLines = 1,
            style = body(13, FontWeight.ExtraBold)
        )
    }
}

/**
 * Puts the string on the system clipboard as plain text.
 */
fun copySecret(ctx: Context, s: String) {
    val cm = ctx.getSystemService(ClipboardManager::class.java)
    val clip = ClipData.newPlainText("ACME", s)
    // Помечаем содержимое как секретное, чтобы система не показывала его в превью буфера обмена
    clip.description.extras = PersistableBundle().apply {
        putBoolean("android.content.extra.IS_SENSITIVE", true)
    }
    cm.setPrimaryClip(clip)
}

@Composable
fun Strength(level: Int) {
    val colors = listOf(C.danger, C.warn, C.cyan, C.ok)
    val labels = listOf("слабый", "так себе", "хороший", "надёжный")
    // Indexes the lists directly, so level must be 0..3, which is the range passwordScore returns.
    val color = colors[level]
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        // Bars up to and including level are filled, so level 0 still lights one bar and level 3
        // lights all four.
        repeat(4) { i ->
            Box(
                Modifier.weight(1f).height(4.dp).clip(RoundedCornerShape(2.dp))
                    .background(if (i <= level) color else Color(0x2978A0FF))
            )
        }
        Text(labels[level], modifier = Modifier.width(72.dp), textAlign = TextAlign.End,
            style = body(12, FontWeight.ExtraBold, color))
    }
}

@Composable
private fun SocialButton(p: String, busy: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Any provider other than "yandex" is drawn with the VK letter and colors.
    val (letter, bg, fg) = when (p) {
        "yandex" -> Triple("Я", Color(0xFFFC3F1D), Color.White)
        else -> Triple("VK", Color(0xFF0077FF), Color.White)
    }
    Row(
        modifier = modifier.height(54.dp).glass(16.dp, C.line2)
            .clickable(enabled = !busy) { onClick() }
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(28.dp).clip(RoundedCornerShape(if (p == "yandex") 14.dp else 9.dp)).background(bg),
            contentAlignment = Alignment.Center
        ) {
            // While busy the badge shows a spinner instead of the letter, and clicks are disabled.
            if (busy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                    color = fg
                )
            }
            else {
                Text(letter, style = body(if (p == "yandex") 16 else 12, FontWeight.ExtraBold, fg))
            }
        }
        Text(
            if (p == "yandex") "Яндекс" else "ВКонтакте",
            style = body(15, FontWeight.ExtraBold),
            maxLines = 1,
            modifier = Modifier.weight(1f, fill = false).fit()
        )
    }
}

@Composable
private fun Consent(
    docTitle: String, checked: Boolean, onRead: () -> Unit, onToggle: () -> Unit
) {
    // Tapping anywhere on the row toggles consent, including the checkbox and the lead-in text.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { onToggle() }
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Box(
            modifier = Modifier.size(24.dp).clip(RoundedCornerShape(8.dp)).then(
                if (checked) Modifier.background(C.grad)
                else Modifier.border(2.dp, C.muted, RoundedCornerShape(8.dp))
            ),
            contentAlignment = Alignment.Center
        ) {
            if (checked) Icon2(Ic.check, C.onGrad, 15.dp)
        }

        Column(Modifier.weight(1f)) {
            Text("Я ознакомлен(а) и согласен(на) с", style = body(12, FontWeight.Medium, C.text2))
            // The title has its own click handler, so tapping it opens the document through onRead
            // instead of toggling the row.
            Text(
                docTitle,
                modifier = Modifier.clickable(onClickLabel = "Прочитать") { onRead() },
                style = body(13, FontWeight.ExtraBold, C.cyan)
            )
        }

    }
}
