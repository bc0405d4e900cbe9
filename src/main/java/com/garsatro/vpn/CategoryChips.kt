/*
 * Draws one selectable chip per CATEGORIES entry in a flow row; a tap records the category and,
 * when the title is blank or still a category name, copies that name into the title.
 */
package com.garsatro.vpn

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.CategoryChips(
    cat: MutableState<String?>,
    title: MutableState<String>
) {
    CATEGORIES.forEach { c ->
        Chip(
            text = c,
            selected = cat.value == c,
            onClick = {
                cat.value = c
                // Only overwrite the title if the user hasn't typed their own
                if (title.value.isBlank() || title.value in CATEGORIES) title.value = c
            }
        )
    }
}
