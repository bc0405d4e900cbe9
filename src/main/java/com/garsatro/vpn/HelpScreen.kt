/*
 * Builds the in-app help screen and the sign-in methods card, plus the Cabinet extension calls
 * that load their data from the server. HelpScreen has four tabs: tab 0 lists the local APP_FAQ
 * entries (answer, button label and target screen) followed by questions fetched through faq(),
 * while tabs 1–3 fetch a document through doc() once, cache it per tab and render it with
 * HtmlText. LoginWaysCard loads providers(), reloads whenever m.linkedAt changes, and routes
 * unlinking through a confirmation dialog that calls unlink() and then reloads the list. Failures
 * are shown as the message of api(e).
 */
package com.garsatro.vpn

import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// MARK: - Помощь

val APP_FAQ = listOf(
    AppFaq("VPN \u0432\u043a\u043b\u044e\u0447\u0451\u043d, \u0430 \u0441\u0430\u0439\u0442\u044b \u043d\u0435 \u043e\u0442\u043a\u0440\u044b\u0432\u0430\u044e\u0442\u0441\u044f", "\u0417\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u0435 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0443 \u0438 \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u00ab\u041f\u043e\u0447\u0438\u043d\u0438\u0442\u044c\u00bb: \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u043e\u0431\u043d\u043e\u0432\u0438\u0442 \u0441\u0435\u0440\u0432\u0435\u0440\u044b, \u043d\u0430\u0439\u0434\u0451\u0442 \u0440\u0430\u0431\u043e\u0447\u0438\u0439 \u0438 \u0432\u043a\u043b\u044e\u0447\u0438\u0442 VPN \u0437\u0430\u043d\u043e\u0432\u043e.", "\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u0438 \u043f\u043e\u0447\u0438\u043d\u0438\u0442\u044c", Screen.DIAG),
    AppFaq("\u041f\u043e\u0447\u0435\u043c\u0443 \u0447\u0430\u0441\u0442\u044c \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u0432 \u0441 \u0437\u0430\u043c\u043a\u043e\u043c?", "\u042d\u0442\u043e \u0441\u0435\u0440\u0432\u0435\u0440\u044b \u0434\u043b\u044f \u0431\u0435\u043b\u044b\u0445 \u0441\u043f\u0438\u0441\u043a\u043e\u0432. \u041e\u043d\u0438 \u0440\u0430\u0431\u043e\u0442\u0430\u044e\u0442 \u0442\u043e\u043b\u044c\u043a\u043e \u043d\u0430 \u043c\u043e\u0431\u0438\u043b\u044c\u043d\u043e\u043c \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442\u0435, \u043d\u0430 Wi-Fi \u0437\u0430\u043a\u0440\u044b\u0442\u044b. \u041e\u0442\u043a\u043b\u044e\u0447\u0438\u0442\u0435 Wi-Fi, \u0438 \u0437\u0430\u043c\u043e\u043a \u0438\u0441\u0447\u0435\u0437\u043d\u0435\u0442.", "\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0441\u0435\u0440\u0432\u0435\u0440\u044b", Screen.SERVERS),
    AppFaq("\u0411\u0430\u043d\u043a, \u0413\u043e\u0441\u0443\u0441\u043b\u0443\u0433\u0438 \u0438\u043b\u0438 \u043c\u0430\u0433\u0430\u0437\u0438\u043d \u043d\u0435 \u043e\u0442\u043a\u0440\u044b\u0432\u0430\u044e\u0442\u0441\u044f \u0441 VPN", "\u0420\u043e\u0441\u0441\u0438\u0439\u0441\u043a\u0438\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u043d\u0435 \u043b\u044e\u0431\u044f\u0442 \u0437\u0430\u0440\u0443\u0431\u0435\u0436\u043d\u044b\u0435 \u0430\u0434\u0440\u0435\u0441\u0430. \u041f\u0443\u0441\u0442\u0438\u0442\u0435 \u0438\u0445 \u0431\u0435\u0437 VPN \u043e\u0434\u043d\u043e\u0439 \u043a\u043d\u043e\u043f\u043a\u043e\u0439, \u043e\u0441\u0442\u0430\u043b\u044c\u043d\u043e\u0435 \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442 \u0440\u0430\u0431\u043e\u0442\u0430\u0442\u044c \u0447\u0435\u0440\u0435\u0437 \u043d\u0435\u0433\u043e.", "\u041f\u0443\u0441\u0442\u0438\u0442\u044c \u0438\u0445 \u0431\u0435\u0437 VPN", Screen.APPS),
    AppFaq("\u041f\u0438\u0448\u0435\u0442, \u0447\u0442\u043e \u043c\u0435\u0441\u0442 \u043d\u0435\u0442", "\u041a\u0430\u0436\u0434\u043e\u0435 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e \u0437\u0430\u043d\u0438\u043c\u0430\u0435\u0442 \u043e\u0434\u043d\u043e \u043c\u0435\u0441\u0442\u043e. \u041e\u0442\u0432\u044f\u0436\u0438\u0442\u0435 \u043d\u0435\u043d\u0443\u0436\u043d\u043e\u0435 \u0438\u043b\u0438 \u0434\u043e\u043a\u0443\u043f\u0438\u0442\u0435 \u043c\u0435\u0441\u0442\u043e, \u0438 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u0441\u044f \u0441\u0430\u043c.", "\u041c\u043e\u0438 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430", Screen.DEVICES),
    AppFaq("\u041a\u0430\u043a \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u043a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440 \u0438\u043b\u0438 \u0442\u0435\u043b\u0435\u0432\u0438\u0437\u043e\u0440?", "\u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u00ab\u0423\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430\u00bb \u0438 \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u00ab\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0434\u0440\u0443\u0433\u043e\u0435 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e\u00bb: \u043f\u043e\u043a\u0430\u0436\u0435\u043c QR-\u043a\u043e\u0434 \u0434\u043b\u044f \u0434\u0440\u0443\u0433\u043e\u0433\u043e VPN-\u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f. \u041d\u0443\u0436\u043d\u043e \u0441\u0432\u043e\u0431\u043e\u0434\u043d\u043e\u0435 \u043c\u0435\u0441\u0442\u043e.", "\u041c\u043e\u0438 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430", Screen.DEVICES),
    AppFaq("\u0421\u0441\u044b\u043b\u043a\u0443 \u043d\u0430 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0443 \u0443\u0432\u0438\u0434\u0435\u043b\u0438 \u0447\u0443\u0436\u0438\u0435", "\u041f\u0435\u0440\u0435\u0432\u044b\u043f\u0443\u0441\u0442\u0438\u0442\u0435 \u043a\u043b\u044e\u0447 \u0432 \u00ab\u0423\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430\u0445\u00bb. \u0421\u0442\u0430\u0440\u0430\u044f \u0441\u0441\u044b\u043b\u043a\u0430 \u043f\u0435\u0440\u0435\u0441\u0442\u0430\u043d\u0435\u0442 \u0440\u0430\u0431\u043e\u0442\u0430\u0442\u044c \u0443 \u0432\u0441\u0435\u0445, \u0430 \u0437\u0434\u0435\u0441\u044c \u0441\u0435\u0440\u0432\u0435\u0440\u044b \u043e\u0431\u043d\u043e\u0432\u044f\u0442\u0441\u044f \u0441\u0430\u043c\u0438.", "\u041c\u043e\u0438 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430", Screen.DEVICES),
    AppFaq("VPN \u0441\u0430\u043c \u0432\u044b\u043a\u043b\u044e\u0447\u0430\u0435\u0442\u0441\u044f", "\u0422\u0435\u043b\u0435\u0444\u043e\u043d \u043c\u043e\u0436\u0435\u0442 \u043e\u0441\u0442\u0430\u043d\u0430\u0432\u043b\u0438\u0432\u0430\u0442\u044c \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u0440\u0430\u0434\u0438 \u0431\u0430\u0442\u0430\u0440\u0435\u0438. \u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u0438 \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u00ab\u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u044c \u0440\u0430\u0431\u043e\u0442\u0443 \u0432 \u0444\u043e\u043d\u0435\u00bb.", "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f", Screen.SETTINGS),
)

/**
 * Returns the server FAQ as Faq items, ordered by each object's "order" field.
 */
suspend fun Cabinet.faq(): List<Faq> {
    // A response that is not a JSON array yields an empty list instead of an exception, so the
    // help tab then shows only the local entries.
    val arr = api.call("GET", "/info/faq?language=ru", null, false) as? JSONArray ?: return emptyList()
    // mapNotNull with optJSONObject skips array elements that are not objects. An object without
    // "order" sorts as 0, so it goes first. sortedBy is stable, so equal orders keep the server's
    // sequence; orders 2, 0, 1 come out as 0, 1, 2.
    return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        .sortedBy { it.optInt("order") }
        .map { Faq(it.str("title"), it.str("content")) }
}

/**
 * Fetches one info document and returns its "content". A response that is not a JSON object
 * becomes an empty string, which HelpScreen shows as an unfilled document rather than an error.
 */
suspend fun Cabinet.doc(path: String): String =
    (api.call("GET", "/info/$path?language=ru", null, false) as? JSONObject)?.str("content") ?: ""

/**
 * Reads the linked sign-in providers. A missing "providers" array gives an empty list, so the card
 * shows no rows instead of a spinner.
 */
suspend fun Cabinet.providers(): List<Provider> {
    val arr = api.obj("GET", "/auth/account/linked-providers").optJSONArray("providers") ?: return emptyList()
    return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        .map { Provider(it.str("provider"), it.optBoolean("linked"), it.str("identifier"), it.str("forgets_email")) }
}

/**
 * Posts the unlink request for provider id p. The response is ignored, so callers reload the list
 * themselves to see the change.
 */
suspend fun Cabinet.unlink(p: String) {
    api.call("POST", "/auth/account/unlink/$p")
}

/** HTML из документной базы с рабочими ссылками; script, style и картинки вырезаются. */
@Composable
fun HtmlText(content: String) {
    // Keyed on content, so the regex passes and HTML parsing rerun only when the document text
    // changes, not on every recomposition.
    val text = remember(content) {
        // Removes whole script and style blocks with their bodies. The \1 backreference makes the
        // closing tag match the opening one, and the lazy .*? stops at the first closing tag, so
        // two separate blocks are removed separately without swallowing the text between them.
        val size = Regex("""<(script|style)[^>]*>.*?</\1>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
            .replace(content, "")
        // Image tags are dropped because the TextView below has no image getter.
        val img = Regex("<img[^>]*>", RegexOption.IGNORE_CASE).replace(size, "")
        // HTML folds raw newlines into spaces. When the text already has block tags, its layout
        // comes from those tags and newlines are left alone. Plain text without such tags has
        // every newline turned into <br>, so "a\nb" still shows as two lines.
        val withBreaks = if (Regex("<(p|br|li|h\\d|div)\\b", RegexOption.IGNORE_CASE).containsMatchIn(img)) {
            img
        } else {
            img.replace("\n", "<br>")
        }
        // COMPACT mode separates block elements with single newlines, and trim removes the blank
        // edges this leaves. The resulting spanned text keeps the link spans that the TextView
        // makes tappable.
        HtmlCompat.fromHtml(withBreaks, HtmlCompat.FROM_HTML_MODE_COMPACT).trim()
    }
    // factory creates and styles the TextView once. update only replaces the text, so styling is
    // not reapplied when content changes.
    AndroidView(
        factory = { ctx ->
            TextView(ctx).apply {
                setTextColor(0xFFB6C2DC.toInt())
                setLinkTextColor(0xFF22D3EE.toInt())
                textSize = 15f
                setLineSpacing(0f, 1.3f)
                // Without LinkMovementMethod the link spans would be drawn but would not respond
                // to taps.
                movementMethod = LinkMovementMethod.getInstance()
                typeface = ResourcesCompat.getFont(ctx, R.font.manrope)
                // Sets the variable font's weight axis on the loaded typeface.
                setFontVariationSettings("'wght' 500")
            }
        },
        modifier = Modifier.fillMaxWidth(),
        update = { it.text = text },
    )
}

@Composable
fun HelpScreen(m: AppModel) {
    // tab is saveable, so the selected tab survives configuration changes. Its indices must match
    // the Segmented labels and the document path list.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Holds the question text of the one expanded item; an empty string means nothing is expanded.
    // Two items with identical question text expand together.
    var open by rememberSaveable { mutableStateOf("") }
    var faq by remember { mutableStateOf(emptyList<Faq>()) }
    // Caches each loaded document by tab index. It lives in remember, so it survives tab switches
    // but not recreation of the screen.
    val docs = remember { mutableStateMapOf<Int, String>() }
    var err by remember { mutableStateOf<String?>(null) }

    // Runs once per entry into composition. runCatching drops any failure, so faq stays empty and
    // only the local questions appear.
    LaunchedEffect(Unit) { runCatching { faq = m.cab.faq() } }

    // Restarts on every tab change, cancelling a load still running for the previous tab.
    LaunchedEffect(tab) {
        err = null
        // The fetch runs only for document tabs with no cached entry. tab − 1 indexes the paths:
        // tab 1 loads "rules" and tab 3 loads "privacy-policy".
        if (tab > 0 && docs[tab] == null) try {
            docs[tab] = m.cab.doc(listOf("rules", "public-offer", "privacy-policy")[tab - 1])
        } catch (e: Exception) {
            err = api(e).message
        }
    }

    @Composable
    fun item(q: String, body: @Composable ColumnScope.() -> Unit) {
        // Tapping the open item collapses it by resetting open to empty. Tapping another item
        // replaces open, so only one item stays expanded.
        val expanded = open == q
        Column(
            Modifier.fillMaxWidth().then(if (expanded) Modifier.gradCard(18.dp) else Modifier.glass(18.dp))
                .clickable { open = if (expanded) "" else q }.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(q, style = body(15, FontWeight.ExtraBold), modifier = Modifier.weight(1f))
                Icon2(if (expanded) Ic.minus else Ic.plus, C.cyan, 18.dp)
            }
            // The answer body is composed only while its item is expanded.
            if (expanded) body()
        }
    }

    Page(m, "Помощь") {
        Segmented(listOf("Вопросы", "Правила", "Оферта", "Данные"), tab) { tab = it }
        when (tab) {
            0 -> {
                for (f in APP_FAQ) item(f.q) { FaqItemContent(m, f) }
                // Blank server questions are skipped. Only all-uppercase questions are recased:
                // "HOW TO PAY?" becomes "How to pay?", while mixed-case text stays as it came.
                // Text without letters equals its own uppercase and comes out unchanged.
                for (f in faq.filter { it.q.isNotBlank() }) item(
                    // API отдаёт вопросы ЗАГЛАВНЫМИ — держим вид приложения.
                    f.q.lowercase().replaceFirstChar { it.uppercase() }
                        .takeIf { f.q == f.q.uppercase() } ?: f.q,
                ) { FaqHtmlContent(f) }
                GhostButton("Написать в поддержку", Modifier.fillMaxWidth(), 50.dp, icon = Ic.chat) { m.home(Screen.SUPPORT) }
            }
            else -> {
                // States: no document and no error shows the spinner; a failed load shows only the
                // error box; an empty or blank document shows the info box; otherwise the HTML is
                // rendered.
                ErrorBox(err)
                val doc = docs[tab]
                when {
                    doc == null -> if (err == null) Spinner()
                    doc.isBlank() -> InfoBox("Документ пока не заполнен")
                    else -> Column(
                        Modifier.fillMaxWidth().glass(20.dp).padding(16.dp),
                    ) {
                        HtmlText(doc)
                    }
                }
            }
        }
    }
}

// On success, err is cleared after the list is replaced. On failure the old list stays and the
// error appears above it.
suspend fun loginWaysCardLoad(m: AppModel, list: MutableState<List<Provider>?>, err: MutableState<String?>) {
    try {
        list.value = m.cab.providers()
        err.value = null
    } catch (e: Exception) {
        err.value = api(e).message
    }
}

// Maps known provider ids to display names. Unknown ids get their first character uppercased,
// so "github" shows as "Github".
fun loginWaysCardName(id: String) = when (id) {
    "telegram" -> "Telegram"
    "google" -> "Google"
    "yandex" -> "Яндекс"
    "vk" -> "ВКонтакте"
    "email" -> "Почта"
    else -> id.replaceFirstChar { it.uppercase() }
}

/** Карточка «Способы входа» со списком привязанных провайдеров. */
@Composable
fun LoginWaysCard(m: AppModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // null means the first load has not finished. A failed reload keeps the previous list on
    // screen and only sets err.
    val listState = remember { mutableStateOf<List<Provider>?>(null) }
    val list by listState
    val errState = remember { mutableStateOf<String?>(null) }
    val err by errState
    // The provider awaiting unlink confirmation; the dialog is shown while this is non-null.
    var askUnlink by remember { mutableStateOf<Provider?>(null) }

    // Список перечитывается при каждой новой привязке.
    LaunchedEffect(m.linkedAt) { loginWaysCardLoad(m, listState, errState) }
    // An OAuth error from the model takes precedence over this card's own load or unlink error.
    val oauthError = m.oauthError ?: err

    Column(
        Modifier.fillMaxWidth().glass(20.dp).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon2(Ic.user, C.cyan, 18.dp)
            Text("Способы входа", style = body(15, FontWeight.ExtraBold))
        }
        Text(
            "Привяжите Яндекс или ВК, и вход через них откроет этот же аккаунт.",
            style = body(13, FontWeight.Medium, C.text2),
        )
        ErrorBox(oauthError)

        // list is copied into a local val so the null check smart-casts it for the rest of the
        // block.
        val rows = list
        if (rows == null) {
            if (err == null) Spinner()
        } else {
            // Unlinking is offered only while more than one provider is linked, so the last
            // remaining sign-in method cannot be removed from here.
            val linkedCount = rows.count { it.linked }
            for (p in rows) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier.size(36.dp).clip(RoundedCornerShape(11.dp))
                            .background(
                                when (p.id) {
                                    "telegram" -> Color(0xFF2AABEE)
                                    "yandex" -> Color(0xFFFC3F1D)
                                    "vk" -> Color(0xFF0077FF)
                                    else -> C.surface2
                                },
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Telegram and email ids get icons; other ids get a letter badge. vk uses
                        // a smaller size because its badge text has two letters, and other ids
                        // show their first character uppercased.
                        when (p.id) {
                            "telegram" -> Icon2(Ic.send, Color.White, 17.dp)
                            "email" -> Icon2(Ic.mail, C.cyan, 17.dp)
                            else -> Text(
                                when (p.id) { "yandex" -> "Я"; "vk" -> "VK"; else -> p.id.take(1).uppercase() },
                                style = body(if (p.id == "vk") 12 else 16, FontWeight.ExtraBold, Color.White),
                            )
                        }
                    }
                    Column(Modifier.weight(1f)) {
                        Title(loginWaysCardName(p.id), body(14, FontWeight.ExtraBold))
                        // A linked provider shows its identifier, or a generic linked label when
                        // the identifier is empty.
                        Text(
                            if (p.linked) p.who.ifEmpty { "Привязан" } else "Не привязан",
                            modifier = Modifier.fit(0.8f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = body(12, FontWeight.Medium, if (p.linked) C.ok else C.muted),
                        )
                    }
                    // Привязывать и отвязывать прямо в приложении можно только Яндекс и ВК.
                    val meshLogin = p.id == "yandex" || p.id == "vk"
                    // A linked provider that cannot be unlinked here, or is the only one linked,
                    // gets no action at all.
                    when {
                        p.linked && meshLogin && linkedCount > 1 -> Text(
                            "Отвязать",
                            Modifier.clip(RoundedCornerShape(8.dp)).clickable { askUnlink = p }.padding(6.dp),
                            style = body(13, FontWeight.ExtraBold, C.muted),
                        )
                        !p.linked -> Text(
                            when {
                                // Only the provider whose OAuth flow is running shows the opening
                                // label. The clickable below is disabled while any flow is
                                // running, which prevents two flows from starting at once.
                                m.oauthBusy == p.id -> "Открываем…"
                                meshLogin -> "Привязать"
                                else -> "На сайте"
                            },
                            Modifier.clip(RoundedCornerShape(8.dp))
                                .clickable(enabled = m.oauthBusy == null) {
                                    // Only yandex and vk start the in-app OAuth flow. Other
                                    // unlinked providers open the web account page through
                                    // openUrl, which uses ctx.
                                    if (meshLogin) m.oauthStart(p.id, true)
                                    else openUrl(ctx, "https://vpn.example/cabinet/#accounts")
                                }
                                .padding(6.dp),
                            style = body(13, FontWeight.ExtraBold, C.cyan),
                        )
                    }
                }
            }
        }
    }

    // Confirming clears askUnlink before launching, so the dialog closes at once. The request then
    // runs in the card's composition scope.
    askUnlink?.let { p ->
        AlertDialog(
            onDismissRequest = { askUnlink = null },
            confirmButton = { TextButton(onClick = {
                askUnlink = null
                scope.launch { unlinkProviderAction(m, p, listState, errState) }
            }) { Text("Отвязать") } },
            dismissButton = { TextButton(onClick = { askUnlink = null }) { Text("Оставить") } },
            title = { Text("Отвязать ${loginWaysCardName(p.id)}?", style = display(17)) },
            text = {
                Text(
                    "Войти через ${loginWaysCardName(p.id)} в этот аккаунт больше не получится." +
                        if (p.forgets.isNotEmpty()) " Вместе с ним забудется почта ${p.forgets}: пароля для неё нет." else "",
                    style = body(14, FontWeight.Medium, C.text2),
                )
            },
            containerColor = C.bg2,
        )
    }
}
