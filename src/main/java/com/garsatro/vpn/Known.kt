/*
 * Keeps a snapshot of RU-flagged installed packages in the "app" preferences under one string-set
 * key and reports packages missing from it. The first fresh call stores the baseline, and add
 * merges packages in later.
 */
package com.garsatro.vpn

import android.content.Context
import android.content.SharedPreferences

// RU-приложения, уже учтённые: «новые» = разница с этим снэпшотом.
// Первый запуск — baseline всем установленным RU-приложениям.
object Known {
    private const val KEY = "seen_ru"
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("app", Context.MODE_PRIVATE)

    /**
     * Stores the union with the saved set, so duplicates collapse and nothing is ever removed.
     */
    fun add(ctx: Context, v: Collection<String>) =
        prefs(ctx).edit().putStringSet(KEY, (prefs(ctx).getStringSet(KEY, null) ?: emptySet()) + v).apply()

    // Новые с последнего просмотра, ещё не попавшие в список приложений режима 1. Первый раз — baseline без «новых».
    suspend fun fresh(ctx: Context): List<AppItem> {
        if (Prefs.splitMode(ctx) != Prefs.EXCEPT) return emptyList()
        val ru = installedApps(ctx).filter { it.ru }
        val seen = prefs(ctx).getStringSet(KEY, null)
        // A null set means nothing was ever stored, which is different from an empty set. In that
        // case every current RU package is recorded and nothing counts as new.
        if (seen == null) { add(ctx, ru.map { it.pkg }); return emptyList() }
        val excluded = Prefs.splitApps(ctx, Prefs.EXCEPT)
        if (excluded.isEmpty()) return emptyList()
        // fresh never updates the seen set itself, so these packages keep being returned until add
        // is called with them.
        return ru.filter { it.pkg !in seen && it.pkg !in excluded }
    }
}
