/*
 * Payment history: HistoryScreenBoxContent draws it from the states held here, and the first page
 * is read on entry. historyScreenLoad reads page 1 (the first load and its retry);
 * historyScreenNext adds the next page under the list while the "show more" button spins.
 * historyItemContent draws one operation: income in green with a plus, a charge with a minus, and
 * an unfinished payment marked so.
 */
package com.garsatro.vpn

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

@Composable
fun HistoryScreen(model: AppModel) {
    val scope = rememberCoroutineScope()
    val err = remember { mutableStateOf<String?>(null) }
    // The list stays null until page 1 arrives, so "not loaded yet" is kept apart from an empty
    // history.
    val list = remember { mutableStateOf<List<Tx>?>(null) }
    val more = remember { mutableStateOf(false) }
    val page = remember { mutableIntStateOf(1) }
    val adding = remember { mutableStateOf(false) }
    // Keyed on Unit, so the first read runs once per entry into composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { HistoryScopedLoadAction(model, list, more, page, err)(this) }
    Background { HistoryScreenBoxContent(model, scope, err, list, more, page, adding).run { Content() } }
}

suspend fun historyScreenLoad(
    model: AppModel, list: MutableState<List<Tx>?>, more: MutableState<Boolean>, page: MutableIntState,
    err: MutableState<String?>,
) {
    // The list is replaced rather than appended to and page goes back to 1, so a retry after later
    // pages starts over. On failure only err changes.
    try {
        val (items, next) = model.cab.transactions(1)
        list.value = items
        more.value = next
        page.intValue = 1
    } catch (e: Exception) {
        // api() rethrows cancellation, so leaving the screen mid-request sets no error text.
        err.value = e.api().human
    }
}

fun historyScreenNext(
    scope: CoroutineScope, adding: MutableState<Boolean>, model: AppModel, page: MutableIntState,
    list: MutableState<List<Tx>?>, more: MutableState<Boolean>, err: MutableState<String?>,
) {
    // While one request is in flight, further taps return here, so the same page is never
    // requested twice at once.
    if (adding.value) return
    adding.value = true
    scope.launch {
        try {
            // page grows only after a success. With page at 2, this asks for 3 and page becomes 3,
            // but a failure leaves it at 2, so the next tap retries page 3.
            val (items, next) = model.cab.transactions(page.intValue + 1)
            // orEmpty lets this append work even if the first load never filled the list.
            list.value = list.value.orEmpty() + items
            more.value = next
            page.intValue++
        } catch (e: Exception) {
            err.value = e.api().human
        } finally {
            // Cleared in finally, so the button works again after a failure too.
            adding.value = false
        }
    }
}

internal fun historyItemContent(items: List<Tx>): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val tx = items[i]
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(tx.title, maxLines = 2, style = body(14, FontWeight.Bold))
            Text(tx.date + if (tx.done) "" else " · не завершено", style = body(12, FontWeight.Medium, C.muted))
        }
        // Only positive amounts get the plus and green; zero takes the minus branch.
        Text((if (tx.amountKop > 0) "+" else "−") + rub(abs(tx.amountKop)),
            style = body(14, FontWeight.ExtraBold, if (tx.amountKop > 0) C.ok else C.text))
    }
}
