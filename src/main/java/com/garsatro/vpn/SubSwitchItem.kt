/*
 * Renders SubSwitch with the model it holds as the body of one lazy-list item.
 */
package com.garsatro.vpn

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SubSwitchItem(
    private val model: AppModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SubSwitch(model)
    }
}
