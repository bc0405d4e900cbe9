/*
 * Builds the header shown above the app list: a search field bound to query, a prompt that depends
 * on mode and shows how many apps are picked, and buttons that rewrite the picked set. Every
 * change to the selection goes through appsScreenSave with the new set, so nothing here changes
 * picked.value directly. Mode 1 asks which apps bypass the VPN, and any other mode asks which apps
 * go through it. The prune button appears only in mode 1, once apps has loaded.
 */
package com.garsatro.vpn

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Wraps the header's state so it can be passed as list item content; invoke just forwards every
 * field.
 */
internal class AppsScreenItemContent(
    private val local: Set<String>,
    private val ctx: Context,
    private val query: MutableState<String>,
    private val mode: MutableIntState,
    private val picked: MutableState<Set<String>>,
    private val apps: MutableState<List<AppItem>?>,
) {
    @Composable
    operator fun invoke(s: LazyItemScope) = AppsListHeader(local, ctx, query, mode, picked, apps, s)
}

@Composable
private fun AppsListHeader(
    local: Set<String>,
    ctx: Context,
    query: MutableState<String>,
    mode: MutableIntState,
    picked: MutableState<Set<String>>,
    apps: MutableState<List<AppItem>?>,
    s: LazyItemScope,
) {
    Column(modifier = androidx.compose.ui.Modifier.padding(top = 6.dp)) {
        Field(query.value, { query.value = it },
            (if (mode.intValue == Prefs.EXCEPT) "Отметьте, кого пустить без VPN" else "Отметьте, кого пустить через VPN")
                    + " · " + (picked.value.size),
            "Найти приложение"
        )
        // Only in mode 2, an empty selection gets this warning that the VPN covers every app.
        if (mode.intValue == Prefs.ONLY && picked.value.isEmpty()) {
            Text("Пока никто не отмечен, VPN работает для всех.", style = body(12, FontWeight.Bold, C.warn), modifier = androidx.compose.ui.Modifier.padding(top = 8.dp))
        }
        // Picked apps that are not in the local whitelist
        val unpicked = if (mode.intValue == Prefs.EXCEPT && apps.value != null) {
            // Set difference leaves only the picked packages that are not in local.
            picked.value - local
        } else {
            emptySet()
        }
        // Shown only when some, but not all, picked apps are outside local. For example, picked
        // {a,b,c} and local {a} give unpicked {b,c}: 2 < 3, so the button reads "· 2" and a click
        // saves {a}. If nothing overlaps, pruning would clear everything, and the clear-all button
        // below already does that.
        if (unpicked.isNotEmpty() && unpicked.size < picked.value.size) {
            Text("Оставить только белые списки, снять лишние · ${unpicked.size}",
                style = body(13, FontWeight.ExtraBold, C.cyan),
                modifier = androidx.compose.ui.Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = remember(ctx, unpicked) { { appsScreenSave(ctx, picked, mode, (picked.value - unpicked)) } })
                    .padding(top = 8.dp, bottom = 4.dp)
            )
        }
        if (picked.value.isNotEmpty()) {
            Text("Снять все отметки",
                style = body(13, FontWeight.ExtraBold, C.cyan),
                modifier = androidx.compose.ui.Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = remember(ctx) { { appsScreenSave(ctx, picked, mode, emptySet()) } })
                    .padding(vertical = 8.dp)
            )
        }
    }
}
