/*
 * Formats byte counts, speeds, days and ages as Russian text, and builds the notifications screen
 * with its bell button and this phone's traffic blocks. SpeedRow polls session byte totals every
 * 1.5 s and turns the differences into rates. WeekTraffic reads a list of (date, bytes) pairs,
 * draws bars scaled to the largest day, and keeps the tapped day as its selection. BellBtn and
 * InboxScreen collect the same Inbox.items flow, so the badge and the list change together. Each
 * list entry is wrapped in SwipeAway, which moves the row with the drag and calls its removal
 * callback once a distance or fling threshold is passed.
 */
package com.garsatro.vpn

import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Экран «Уведомления», колокольчик со счётчиком и блоки трафика этого телефона.

private val RU = Locale("ru")

/** Объём в КБ / МБ / ГБ. */
fun sizeText(b: Long): String = when {
    // Thresholds are decimal, so 1 GB is 10^9 bytes. The RU locale prints a comma as the decimal
    // separator, so 1_500_000_000 becomes "1,5 ГБ".
    b >= 1_000_000_000 -> "%.1f ГБ".format(RU, b / 1e9)
    // From 10 MB up, integer division gives whole megabytes and truncates rather than rounds:
    // 25_900_000 becomes "25 МБ".
    b >= 10_000_000 -> "${b / 1_000_000} МБ"
    // From 100 KB to under 10 MB, one decimal is shown: 2_340_000 becomes "2,3 МБ". Below this,
    // integer division means anything under 1000 bytes, zero included, prints "0 КБ".
    b >= 100_000 -> "%.1f МБ".format(RU, b / 1e6)
    else -> "${b / 1_000} КБ"
}

/** Скорость в Мбит/с: от 10 — целым числом, ниже — с одним знаком. */
fun speedText(bytesPerSec: Long): String {
    // Converts bytes to megabits. For example, 1_250_000 B/s gives 10.0 and prints "10 Мбит/с",
    // while 500_000 B/s gives 4.0 and prints "4,0 Мбит/с".
    val mbit = bytesPerSec * 8 / 1e6
    // toInt truncates, so 12.9 is shown as "12 Мбит/с".
    return if (mbit >= 10) "${mbit.toInt()} Мбит/с" else "%.1f Мбит/с".format(RU, mbit)
}

/** Текущая скорость загрузки и отдачи и трафик за сеанс,
 *  по разнице замеров раз в 1,5 секунды.
 */
@Composable
fun SpeedRow() {
    // Holds the previous reading. It is read once at first composition, so the first interval
    // already has a baseline. A null reading hides the whole row at the early return below.
    val s = remember { mutableStateOf(Traffic.session()) }
    var down by remember { mutableLongStateOf(0L) }
    var up by remember { mutableLongStateOf(0L) }
    LaunchedEffect(Unit) {
        var last = SystemClock.elapsedRealtime()
        delay(1500)
        while (true) {
            val t = Traffic.session()
            val now = SystemClock.elapsedRealtime()
            // The clamp to at least 1 ms keeps two readings taken in the same millisecond from
            // dividing by zero.
            val dt = (now - last).coerceAtLeast(1)
            val prev = s.value
            // Rates change only when both readings exist. Otherwise down and up keep their last
            // values.
            if (t != null && prev != null) {
                // Byte delta times 1000 over elapsed milliseconds gives bytes per second. For
                // example, 3_000_000 new bytes in 1500 ms gives 2_000_000 B/s, which displays as
                // "16 Мбит/с". A counter that went down is clamped to 0 instead of producing a
                // negative rate.
                down = ((t.first - prev.first).coerceAtLeast(0) * 1000 / dt)
                up = ((t.second - prev.second).coerceAtLeast(0) * 1000 / dt)
            }
            // A null is stored as well, so after a gap the next real reading becomes the baseline
            // and rates update one cycle later.
            s.value = t
            last = now
            delay(1500)
        }
    }
    // The early return only skips drawing. The polling effect above keeps running, and once
    // s.value turns non-null the recomposition shows the row.
    val t = s.value ?: return
    Row(
        Modifier.fillMaxWidth().glass(18.dp).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Three equal-weight columns. The session figure is the sum of both directions from the
        // latest reading.
        listOf(
            "Загрузка" to speedText(down),
            "Отдача" to speedText(up),
            "За сеанс" to sizeText(t.first + t.second),
        ).forEach { (label, value) ->
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(value, maxLines = 1, style = body(14, FontWeight.ExtraBold))
                Text(label, maxLines = 1, style = body(11, FontWeight.Bold, C.muted))
            }
        }
    }
}

/** «сегодня» / «вчера» / дата. */
fun dayName(d: LocalDate, today: LocalDate = LocalDate.now()): String = when (d) {
    // Matched by equality against today and the day before. Any other date gets a short weekday,
    // the day number and the month name.
    today -> "сегодня"
    today.minusDays(1) -> "вчера"
    else -> d.format(DateTimeFormatter.ofPattern("EE, d MMMM", RU))
}

/** Трафик этого телефона за 7 дней столбиками; нажатие на день показывает
 *  расход за него, повторное — снова всю неделю. Блок скрыт, пока за неделю
 *  набралось меньше 1 МБ.
 */
@Composable
fun WeekTraffic(subUsed: Long) {
    val ctx = LocalContext.current
    // remember has no keys, so flush and the first week read run once per entry into composition,
    // not on each recomposition.
    val data = remember {
        // Сбрасываем накопленный замер перед первым чтением недели
        Traffic.flush(ctx)
        mutableStateOf(Traffic.week(ctx))
    }
    // Выбранный день храним датой, а не индексом
    val sel = remember { mutableStateOf<LocalDate?>(null) }
    val lifecycle = LocalLifecycleOwner.current
    // Перечитываем неделю при каждом возврате экрана в STARTED и дальше раз в 5 секунд
    LaunchedEffect(Unit) {
        // The block runs every time the lifecycle reaches STARTED, including the first start, so
        // the week is read again right after the remember read, and is cancelled at STOPPED.
        lifecycle.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            pollWeekTraffic(ctx, data)
        }
    }
    val week = data.value
    val total = week.sumOf { it.second }
    if (total < 1_000_000) return
    // An empty list already returned at the 1 MB check above, so maxOf never sees an empty list.
    // The clamp to 1 keeps bar heights from dividing by zero.
    val max = week.maxOf { it.second }.coerceAtLeast(1L)
    // Because the selection is stored as a date, a reload that no longer contains that date turns
    // selected into null and the whole-week view returns.
    val selected = week.firstOrNull { it.first == sel.value }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            if (selected == null) "Этот телефон за 7 дней"
            else "Этот телефон, ${dayName(selected.first)}",
            Modifier.weight(1f),
            style = body(12, FontWeight.Bold, if (selected == null) C.muted else C.text2),
        )
        // A selected day with zero bytes shows "нет данных" rather than "0 КБ".
        Text(
            if (selected == null) sizeText(total)
            else if (selected.second == 0L) "нет данных" else sizeText(selected.second),
            maxLines = 1,
            style = body(13, FontWeight.ExtraBold, if (selected == null) C.text else C.cyan),
        )
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for ((index, entry) in week.withIndex()) {
            val (d, v) = entry
            val isSel = selected?.first == d
            // Spoken description per bar, for example "вчера, 230 МБ" or the day with "нет
            // данных".
            val descr = dayName(d) + ", " +
                if (v == 0L) "нет данных" else sizeText(v)
            val action = if (isSel) "Показать всю неделю" else "Показать расход за день"
            // The click toggles. Tapping the selected day clears the selection, and tapping any
            // other day selects its date.
            Column(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(9.dp))
                    .then(if (isSel) Modifier.background(C.cyan.copy(alpha = 0.10f)) else Modifier)
                    .clickable(onClickLabel = action) { sel.value = if (isSel) null else d }
                    .semantics(mergeDescendants = false) {
                        contentDescription = descr
                        this.selected = isSel
                    }
                    .padding(horizontal = 3.dp, vertical = 5.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // All arithmetic here is Long and truncates. For example, v=500_000 and
                // max=2_000_000 give 36·v/max = 9, so the bar is 13 dp. The largest day gets 40
                // dp. Zero days keep a 4 dp stub with the plain background, and unselected days
                // fade to alpha 0.4 while another day is selected.
                Box(Modifier.fillMaxWidth().height(40.dp), contentAlignment = Alignment.BottomCenter) {
                    // Высота столбика от 4 до 40 dp пропорционально самому большому дню
                    Box(
                        Modifier.fillMaxWidth().height((4 + 36 * v / max).toInt().dp)
                            .clip(RoundedCornerShape(5.dp))
                            .then(if (v > 0) Modifier.background(C.grad, alpha =
                                if (selected == null || isSel) 1f else 0.4f) else Modifier.background(C.line2))
                    )
                }
                // The label is highlighted for the selected day, or for the entry at index 6 when
                // nothing is selected.
                Text(
                    d.dayOfWeek.getDisplayName(java.time.format.TextStyle.SHORT, RU),
                    softWrap = false,
                    maxLines = 1,
                    style = body(11, FontWeight.Bold, if (isSel || (selected == null && index == 6)) C.cyan else C.muted),
                )
            }
        }
    }
    // Для выбранного дня — оценка расхода всех устройств подписки, если она есть
    val day = selected?.let { Traffic.ofSub(ctx, subUsed, it.first) }
    // Message priority is: a hint when nothing is selected, then the subscription estimate if
    // ofSub returned one, then the zero-day explanation, then a hint to tap again.
    Text(
        if (selected == null) "Нажмите на день, чтобы увидеть расход за него"
        else if (day != null) {
            // The estimate is printed with "ГБ" and one decimal, so ofSub's result is shown as
            // gigabytes.
            val gb = "%.1f ГБ".format(RU, day)
            "Все устройства подписки: около $gb"
        } else if (selected.second == 0L)
            "В этот день VPN на телефоне не работал или приложение ещё не считало трафик"
        else "Нажмите ещё раз, чтобы вернуть всю неделю",
        style = body(12, FontWeight.Medium, C.muted),
    )
}

/**
 * Counts unread entries from the collected items. When there are any, the label includes the
 * count, the icon tint changes and a small dot is overlaid at the top end. A tap navigates to
 * Screen.INBOX.
 */
@Composable
fun BellBtn(m: AppModel) {
    val items by Inbox.items.collectAsState()
    val unread = items.count { !it.read }
    Box {
        IconBtn(Ic.bell,
            if (unread > 0) "Уведомления, новых: $unread" else "Уведомления",
            if (unread > 0) C.cyan else C.text2,
        ) { m.go(Screen.INBOX) }
        if (unread > 0) Box(
            Modifier.align(Alignment.TopEnd).padding(9.dp).size(9.dp).clip(CircleShape).background(C.danger)
        )
    }
}

/** «только что» / «5 мин назад» / «3 ч назад», а старше суток — дата и время. */
fun agoText(at: Long): String {
    // at is in epoch seconds. A time in the future gives a negative difference and shows "только
    // что".
    val sec = System.currentTimeMillis() / 1000 - at
    val min = sec / 60
    return when {
        min < 1 -> "только что"
        // Minutes are checked before days. For example, 5400 s is 90 min, which passes this branch
        // and reaches the hours branch as "1 ч назад" through integer division.
        min < 60 -> "$min мин назад"
        // Anything from 86_400 s on is shown as an absolute local date and time instead of an age.
        sec >= 86_400 -> Instant.ofEpochSecond(at).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("d MMMM, HH:mm", RU))
        else -> "${min / 60} ч назад"
    }
}

@Composable
fun InboxScreen(m: AppModel) {
    val ctx = LocalContext.current
    // Both the list and the read-all effect follow this collected value, so new entries appear and
    // are marked read while the screen stays open.
    val items by Inbox.items.collectAsState()
    // Какие записи были непрочитанными на момент входа: remember без ключа,
    // чтобы отметка «новое» не пропала после readAll
    val unreadIds = remember { Inbox.items.value.filter { !it.read }.map { it.id }.toSet() }
    // items в ключе — чтобы прочитать и то, что доехало, пока список открыт.
    LaunchedEffect(items) { Inbox.readAll(ctx) }
    Page(m, "Уведомления", action = {
        IconBtn(Ic.sliders, "Настройки уведомлений") { m.go(Screen.SETTINGS) }
    }, onRefresh = {
        // Ошибку отправки глушим
        runCatching { Ping.send(ctx) }
    }) {
        // Предупреждение, если уведомления могут не приходить; проверка
        // повторяется при каждом возврате на экран (ON_RESUME)
        var resumed by remember { mutableIntStateOf(0) }
        // Each ON_RESUME increments the counter. The remember below is keyed on it, so
        // NotifyState.ok is rechecked only on resume, not on every recomposition.
        LifecycleEventEffect(
            Lifecycle.Event.ON_RESUME
        ) { resumed++ }
        if (!remember(resumed) { NotifyState.ok(ctx) }) {
            // Tapping the warning banner opens Screen.SETTINGS.
            Row(
                Modifier.fillMaxWidth().glass(18.dp, C.warn.copy(alpha = .4f))
                    .clickable { m.go(Screen.SETTINGS) }
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Icon2(Ic.alert, C.warn, 20.dp)
                Column(Modifier.weight(1f)) {
                    Text("Уведомления могут не приходить", style = body(14, FontWeight.ExtraBold))
                    Text("Настройте за пару касаний", style = body(12, FontWeight.Medium, C.text2))
                }
                Icon2(Ic.chevron, C.muted, 16.dp)
            }
        }
        // With no entries, this placeholder is shown, the loop below runs zero times, and the hint
        // and clear button stay hidden.
        if (items.isEmpty()) {
            Column(
                Modifier.fillMaxWidth().glass(20.dp).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon2(Ic.bell, C.muted, 34.dp)
                Text("Пока тихо", style = display(17))
                Text(
                    "Здесь появятся новости, скидки, ответы поддержки и напоминания о подписке.",
                    textAlign = TextAlign.Center, style = body(13, FontWeight.Medium, C.text2),
                )
            }
        }

        // key по id, чтобы состояние смахивания оставалось у своей записи
        for (item in items) {
            key(item.id) {
                // Keyed on ctx and item, so SwipeAway receives the same lambda until the entry
                // itself changes.
                val onRemove = remember(ctx, item) { { Inbox.remove(ctx, item.id) } }
                // The set captured on entry is passed down, so entries that were unread when the
                // screen opened can still be marked as new after readAll.
                SwipeAway(onRemove, content = { InboxItem(item, unreadIds, m) })
            }
        }
        if (items.isNotEmpty()) {
            Text("Смахните вправо, чтобы убрать одно", Modifier.align(Alignment.CenterHorizontally),
                style = body(12, FontWeight.Medium, C.muted))
            // Clears every entry at once. This path has no confirmation and no animation.
            Text(
                "Очистить всё",
                Modifier.align(Alignment.CenterHorizontally).clip(RoundedCornerShape(10.dp))
                    .clickable { Inbox.clear(ctx) }.padding(10.dp),
                style = body(13, FontWeight.ExtraBold, C.muted),
            )
        }
    }
}

/** Смахивание вправо убирает строку: под ней открывается красная подложка
 *  «Убрать». То же действие доступно через специальные возможности.
 */
@Composable
private fun SwipeAway(onGone: () -> Unit, content: @Composable () -> Unit) {
    // Horizontal offset of the row in pixels. Drag deltas move it and the release animation sets
    // it.
    val x = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // Stays 0 until the first layout, and the width > 0 check below prevents removal before the
    // size is known.
    var width by remember { mutableIntStateOf(0) }
    // Скорость броска, при которой хватает сдвига на 8% ширины
    val flick = with(LocalDensity.current) { 900.dp.toPx() }
    Box(Modifier.fillMaxWidth().onSizeChanged { width = it.width }) {
        Row(
            Modifier.matchParentSize()
                // Подложка видна только на уже открытую смахиванием часть
                .drawWithContent {
                    // drawWithContent comes before clip and background in the chain, so this
                    // clipRect limits the red backing to the strip from 0 to x. At x ≤ 0, nothing
                    // is drawn.
                    if (x.value > 0f) clipRect(0f, 0f, x.value, size.height) {
                        this@drawWithContent.drawContent()
                    }
                }
                .clip(RoundedCornerShape(20.dp))
                .background(C.danger.copy(alpha = 0.12f))
                .padding(start = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) { Text("Убрать", style = body(13, FontWeight.ExtraBold, C.danger)) }
        // Для TalkBack: смахивание заменяет отдельное действие «Убрать»
        val desc = "Убрать"
        // The accessibility action calls onGone directly, without the slide animation, and reports
        // itself handled.
        val a11y = Modifier.semantics(mergeDescendants = false) {
            customActions = listOf(CustomAccessibilityAction(desc) { onGone(); true })
        }
        // Each drag delta is applied with snapTo in its own coroutine. x stops at zero, so the row
        // moves only to the right, over the backing.
        Box(
            Modifier
                .offset { IntOffset(x.value.toInt(), 0) }
                .then(a11y)
                .draggable(
                    rememberDraggableState { d -> scope.launch { x.snapAnimatable(d) } },
                    Orientation.Horizontal,
                    onDragStopped = { v ->
                        // Убираем, если протянули дальше 35% ширины или бросили быстро дальше 8%
                        if (width > 0 && (x.value > width * 0.35f || v > flick && x.value > width * 0.08f)) {
                            // animateTo suspends until the row is fully off to the right, so
                            // onGone runs after the slide. With a width of 1000 px, releasing at
                            // 400 px removes the entry. Releasing at 200 px removes it only with a
                            // fling faster than flick, and otherwise the row springs back to 0.
                            x.animateTo(width.toFloat()); onGone()
                        } else x.animateTo(0f)
                    },
            ),
        ) { content() }
    }
}
