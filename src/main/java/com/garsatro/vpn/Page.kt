/*
 * The frame of a screen. Background fills the screen and keeps its content clear of the bottom bar
 * (LocalContentPadding). Page is the common inner screen: a header with a back button, the title
 * and an optional action, then a scrolling column, optionally inside Pull. Pull is pull-to-refresh:
 * the indicator stays while pullRefresh runs the refresh. topScroll gives a screen's scroll state,
 * which jumps back to the top when its tab is tapped again (AppModel.tops).
 */
package com.garsatro.vpn

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun Background(content: @Composable BoxScope.() -> Unit) {
    Box(Modifier.fillMaxSize().padding(bottom = LocalContentPadding.current), content = content)
}

/** Прокрутка экрана: повторное нажатие на его вкладку возвращает в начало. */
@Composable
fun topScroll(m: AppModel): ScrollState {
    val s = rememberScrollState()
    OnTop(m) { s.animateScrollTo(0) }
    return s
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Pull(onRefresh: suspend () -> Unit, content: @Composable BoxScope.() -> Unit) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    PullToRefreshBox(busy.value, { scope.launch { pullRefresh(onRefresh, busy) } }, Modifier.fillMaxSize(), content = content)
}

/** Шапка экрана: «назад» (если есть куда), заголовок и действие справа. */
@Composable
fun Header(title: String, onBack: (() -> Unit)?, action: (@Composable () -> Unit)? = null) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        if (onBack != null) IconBtn(ImageVector.vectorResource(R.drawable.ic_back), "Назад", onClick = onBack)
        Text(title, Modifier.weight(1f).fit(), maxLines = 1, style = display(24))
        action?.invoke()
    }
}

@Composable
fun Page(
    m: AppModel,
    title: String,
    action: (@Composable () -> Unit)? = null,
    onRefresh: (suspend () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val page: @Composable BoxScope.() -> Unit = { with(PageBoxContent(title, m, action, content)) { Content() } }
    Background { if (onRefresh != null) Pull(onRefresh, page) else page() }
}
