/*
 * Draws a horizontally scrollable row of three filter chips and keeps the chosen one in a shared
 * MutableIntState. The state holds the chip's position in the label list, so 0, 1 and 2 stand for
 * all, regular and whitelist servers.
 */
package com.garsatro.vpn

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class FilterRow(
    private val filter: MutableIntState
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {

        // The remembered scroll state keeps the scroll offset across recompositions, so the row
        // can scroll when the chips are wider than the screen.
        Row(

            modifier = Modifier

                .horizontalScroll(
                    rememberScrollState()
                )

                .padding(
                    top = 8.dp,
                    bottom = 2.dp
                ),

            horizontalArrangement =
                Arrangement.spacedBy(8.dp),

            verticalAlignment =
                Alignment.Top
        ) {

            // Changing the order of these labels changes what each stored index means. For
            // example, moving the third label to the front would make index 0 select it.
            listOf(
                "Все",
                "Обычные",
                "Белые списки"
            ).forEachIndexed {
                    // The active flag is read from the state, so writing intValue in onClick
                    // recomposes the row and moves the highlight. Tapping the chip that is already
                    // active writes the same value again.
                    index,
                    label ->

                FilterChip(

                    text = label,

                    active =
                        filter.intValue == index,

                    onClick = {

                        filter.intValue = index
                    }
                )
            }
        }
    }
}
