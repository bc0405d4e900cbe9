/*
 * Page body lambda: it skips its group when Compose reports nothing changed; otherwise it emits
 * pageInner with the captured title, model, right slot and content, wrapped in trace events while
 * tracing is active.
 */
package com.garsatro.vpn

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

private class ShopScreensPageContent(
    private val title: String,
    private val model: AppModel,
    private val right: Function2<Composer, Int, Unit>,
    private val content: Function3<ColumnScope, Composer, Int, Unit>,
) : Function3<BoxScope, Composer, Int, kotlin.Unit> {
    override fun invoke(scope: BoxScope, composer: Composer, i: Int) {
        // 17 tests bit 0 and bit 4 of i; bit 0 clear with bit 4 set, while the composer is
        // skipping, keeps the previous output.
        if ((i and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1318675297,
                i,
                -1,
                "com.garsatro.vpn.Page.<anonymous>.<anonymous> (ShopScreens.kt:51)",
            )
        }
        // The BoxScope receiver is not used; pageInner gets only the captured values and a 0 flag.
        pageInner(title, model, right, content, composer, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
