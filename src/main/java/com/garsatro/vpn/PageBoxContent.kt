/*
 * Page body: inside the page's background box it emits PageInner with the captured title, model,
 * right slot and content.
 */
package com.garsatro.vpn

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class PageBoxContent(
    private val title: String,
    private val model: AppModel,
    private val right: (@Composable () -> Unit)?,
    private val content: @Composable ColumnScope.() -> Unit,
) {
    @Composable
    fun BoxScope.Content() {
        // The BoxScope receiver is not used; PageInner gets only the captured values.
        PageInner(title, model, right, content)
    }
}
