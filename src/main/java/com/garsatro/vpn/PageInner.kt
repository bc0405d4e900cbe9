/*
 * The inside of a Page: the header (back, title and the action on the right) over the scrolling
 * column of the screen's content. PageBoxContent draws it inside the page's background.
 */
package com.garsatro.vpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun PageInner(title: String, model: AppModel, right: (@Composable () -> Unit)?, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(topScroll(model))
            .padding(horizontal = 20.dp).padding(top = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Без истории (экран открыт как вкладка) «назад» ведёт на стартовый экран
        Header(title, { if (!model.back()) model.home(model.start) }, right)
        content()
    }
}
