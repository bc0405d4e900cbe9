/*
 * The referral programme: the invite link to copy or send, the share of friends' top-ups the user
 * gets, what was earned, the programme's terms from the server and the friends who came by the
 * link with their state. Pull-to-refresh reads it all again.
 */
package com.garsatro.vpn

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun FriendsScreen(model: AppModel) {
    // The context is used only to start the share chooser.
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // null means the referral data has not arrived yet. It decides whether the spinner or the
    // content is drawn.
    val ref = remember { mutableStateOf<Referral?>(null) }
    val terms = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    val friends = remember { mutableStateOf<List<Friend>>(emptyList()) }
    val err = remember { mutableStateOf<String?>(null) }
    // The three requests run one after another. If one throws, the later ones are skipped and the
    // earlier results stay. For example, if referral succeeds and referralTerms fails, the card
    // shows while the friends list keeps its previous value next to the error.
    suspend fun load() {
        try {
            ref.value = model.cab.referral()
            terms.value = model.cab.referralTerms()
            friends.value = model.cab.friends()
            err.value = null
        } catch (e: Exception) {
            err.value = e.human
        }
    }
    // The Unit key loads once when the screen enters composition; after that only pull-to-refresh
    // reloads.
    LaunchedEffect(Unit) { load() }
    Page(model, "Пригласить друга", onRefresh = { load() }) {
        val r = ref.value
        // The spinner shows only while there is neither data nor an error. If the first request
        // fails, only the ErrorBox at the bottom appears.
        if (r == null) { if (err.value == null) Spinner() }
        else {
            // The bot link is preferred and the site link is the fallback. If both are empty, the
            // link and its buttons are hidden.
            val link = r.botLink.ifEmpty { r.siteLink }
            Column(Modifier.fillMaxWidth().gradCard(20.dp).padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("${r.percent}% с каждого пополнения друга", style = display(18))
                Text("Отправьте другу ссылку: когда он пополнит баланс, часть суммы придёт вам.",
                    style = body(13, FontWeight.Medium, C.text2))
                if (link.isNotEmpty()) {
                    Text(link, style = body(13, FontWeight.Bold, C.cyan))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        GhostButton("Скопировать", Modifier.weight(1f), 42.dp, C.cyan) {
                            clipboard.setText(AnnotatedString(link))
                            model.say("Ссылка скопирована")
                        }
                        GhostButton("Отправить", Modifier.weight(1f), 42.dp, C.cyan, Ic.send) {
                            // If starting the chooser fails, the failure is swallowed and nothing
                            // is shown.
                            runCatching {
                                ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT, link), "Пригласить друга"))
                            }
                        }
                    }
                }
                if (r.code.isNotEmpty()) Text("Ваш код: ${r.code}", style = body(12, FontWeight.Bold, C.muted))
            }
            Row(Modifier.fillMaxWidth().glass(20.dp).padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for ((v, cap) in listOf("${r.total}" to "приглашено", "${r.active}" to "активных", rub(r.earned) to "заработано"))
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(v, style = display(18))
                        Text(cap, style = body(12, FontWeight.Medium, C.muted))
                    }
            }
            // The line appears only when at least one figure is positive, and only positive parts
            // are joined. With earnedDays 0 and available 150, only the "Доступно:" part with
            // rub(150) is shown.
            if (r.earnedDays > 0 || r.available > 0) Text(listOfNotNull(
                r.earnedDays.takeIf { it > 0 }?.let { "Дней подписки за друзей: $it" },
                r.available.takeIf { it > 0 }?.let { "Доступно: " + rub(it) },
            ).joinToString(" · "), style = body(13, FontWeight.Bold, C.text2))
            if (terms.value.isNotEmpty()) {
                SectionLabel("Условия")
                Column(Modifier.fillMaxWidth().glass(20.dp).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    for ((k, v) in terms.value) Row {
                        Text(k, Modifier.weight(1f), style = body(13, FontWeight.Medium, C.text2))
                        Text(v, style = body(13, FontWeight.ExtraBold))
                    }
                }
            }
            SectionLabel("Друзья")
            if (friends.value.isEmpty()) InfoBox("Пока никого. Отправьте ссылку другу.")
            else Column(Modifier.fillMaxWidth().glass(20.dp).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                for (f in friends.value) Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(f.name, style = body(14, FontWeight.ExtraBold))
                        if (f.since.isNotEmpty()) Text("с ${f.since}", style = body(12, FontWeight.Medium, C.muted))
                    }
                    // Only the exact status "Платит" is drawn green; any other status text is
                    // cyan.
                    Tag(f.status, if (f.status == "Платит") C.ok else C.cyan)
                }
            }
        }
        // Placed after the content, so a failed refresh shows its error under the data already
        // loaded.
        ErrorBox(err.value)
    }
}
