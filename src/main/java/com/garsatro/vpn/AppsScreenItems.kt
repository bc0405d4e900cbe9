/*
 * Adds one clickable row per visible app to a lazy list, where tapping anywhere on the row toggles
 * the app's package in the shared selected set and the checkbox only reflects that state.
 */
package com.garsatro.vpn

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal fun androidx.compose.foundation.lazy.LazyListScope.appsScreenItems(
    visible: List<AppItem>,
    selected: MutableState<Set<String>>,
) {
    // Keying by pkg keeps row identity stable when the visible list is filtered; Compose rejects
    // duplicate keys, so package names must be unique.
    items(visible, key = { it.pkg }, contentType = { "app" }) { app ->
        val picked = app.pkg in selected.value
        // Assigns a new Set rather than mutating, so the state change triggers recomposition.
        Surface(onClick = { selected.value = if (picked) selected.value - app.pkg else selected.value + app.pkg },
            modifier = Modifier.fillMaxWidth()) {
            Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = picked, onCheckedChange = null)
                Column(Modifier.weight(1f)) {
                    Text(app.name, style = MaterialTheme.typography.bodyLarge)
                    Text(app.pkg, style = MaterialTheme.typography.bodySmall, color = C.muted)
                }
            }
        }
    }
}
