/*
 * Split tunnelling: which apps go through the VPN. Three mode cards (every app, all but the
 * marked, only the marked), then, for the two modes with marks, the header with search and counts
 * and one row per launchable app with its icon and a check. Each mode keeps its own list in Prefs
 * (splitMode / splitApps), so a mode brings back its own marks. Every change is saved at once
 * through appsScreenChoose and appsScreenSave; the running tunnel takes it when the screen is
 * left (appsScreenApply), so it restarts once rather than on every tap.
 */
package com.garsatro.vpn

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Значки, уже загруженные: при прокрутке их не читаем заново
internal val ICONS = mutableMapOf<String, ImageBitmap>()

internal fun appsScreenModeValue(mode: MutableIntState) = mode.intValue

// Смена режима: он сохраняется, на экране — отметки этого режима, поиск с начала
internal fun appsScreenChoose(ctx: Context, mode: MutableIntState, picked: MutableState<Set<String>>, query: MutableState<String>, v: Int) {
    Prefs.setSplitMode(ctx, v)
    mode.intValue = v
    picked.value = Prefs.splitApps(ctx, v)
    query.value = ""
}

// Новые отметки текущего режима
internal fun appsScreenSave(ctx: Context, picked: MutableState<Set<String>>, mode: MutableIntState, v: Set<String>) {
    Prefs.setSplitApps(ctx, mode.intValue, v)
    picked.value = v
}

// Выбор применяется один раз: включённый VPN перезапускается с новым списком
internal fun MutableState<Boolean>.appsScreenApply(m: AppModel, ctx: Context) {
    if (value) return
    value = true
    m.applySplit()
}

@Composable
fun AppsScreen(model: AppModel) {
    val ctx = LocalContext.current
    val mode = remember { mutableIntStateOf(Prefs.splitMode(ctx)) }
    val picked = remember { mutableStateOf(Prefs.splitApps(ctx, mode.intValue)) }
    val query = rememberSaveable { mutableStateOf("") }
    val apps = remember { mutableStateOf<List<AppItem>?>(null) }
    val applied = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { apps.value = installedApps(ctx).sortedWith(AppItemNameComparator()) }
    AppsScreenApplyOnLeave(applied, model, ctx)
    // российские приложения: банки, Госуслуги, магазины из белых списков
    val local = apps.value.orEmpty().filter { it.ru }.map { it.pkg }.toSet()
    val q = query.value.trim()
    val visible = apps.value.orEmpty().filter { q.isEmpty() || it.name.contains(q, true) || it.pkg.contains(q, true) }
    Background {
        LazyColumn(
            Modifier.fillMaxSize().statusBarsPadding(),
            contentPadding = PaddingValues(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { Header("Приложения и VPN", { if (!model.back()) model.home(model.start) }) }
            item { AppsModeAllItem(ctx, mode, picked, query)(this) }
            item { AppsModeExceptItem(ctx, mode, picked, query)(this) }
            item { AppsModeOnlyItem(ctx, mode, picked, query)(this) }
            // VPN для всех: одна кнопка пускает российские приложения без него
            if (mode.intValue == Prefs.ALL && local.isNotEmpty()) item { BypassLocalAppsCard(local, ctx, model, mode, picked, query) }
            if (mode.intValue != Prefs.ALL) {
                item { AppsScreenItemContent(local, ctx, query, mode, picked, apps)(this) }
                val rest = (local - picked.value).size
                if (mode.intValue == Prefs.EXCEPT && rest > 0) item { MarkLocalAppsButton(rest, ctx, local, picked, mode) }
                if (apps.value == null) item { Spinner() }
                items(visible.size, key = { visible[it].pkg }, contentType = AppsItemContentType(NoContentType, visible)) {
                    AppRow(ctx, visible[it], picked, mode)
                }
            }
        }
    }
}

// Карточка режима; выбранная подсвечена
@Composable
fun ModeCard(selected: Boolean, title: String, body: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .then(if (selected) Modifier.gradCard(18.dp) else Modifier.glass(18.dp))
            .clickable(onClick = onClick).semantics { this.selected = selected }
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(Modifier.size(22.dp).clip(CircleShape).background(if (selected) C.cyan else C.surface2), Alignment.Center) {
            if (selected) Icon2(Ic.check, C.onGrad, 14.dp)
        }
        Column(Modifier.weight(1f)) {
            Text(title, style = display(16))
            Text(body, style = com.garsatro.vpn.body(13, FontWeight.Medium, C.text2))
        }
    }
}

// Строка приложения: значок, название и отметка; нажатие ставит или снимает отметку
@Composable
private fun AppRow(ctx: Context, item: AppItem, picked: MutableState<Set<String>>, mode: MutableIntState) {
    val on = item.pkg in picked.value
    val icon by produceState(ICONS[item.pkg], item.pkg) { loadAppIcon(ctx, item) }
    Row(
        Modifier.fillMaxWidth().glass(16.dp)
            .clickable(onClick = AppsScreenToggleAction(on, item, picked, ctx, mode))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val img = icon
        if (img != null) Image(img, null, Modifier.size(36.dp).clip(RoundedCornerShape(9.dp)))
        else Box(Modifier.size(36.dp).clip(RoundedCornerShape(9.dp)).background(C.surface2))
        Text(item.name, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, style = body(14, FontWeight.Bold))
        Checkbox(on, null, colors = CheckboxDefaults.colors(checkedColor = C.cyan, checkmarkColor = C.onGrad, uncheckedColor = C.line2))
    }
}
