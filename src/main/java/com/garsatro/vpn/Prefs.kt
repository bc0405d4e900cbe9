/*
 * Wraps the private preferences file "app" in one object: constants name the keys, p opens the
 * file on each call, and setters use apply, so a write is visible at once and saved in the
 * background.
 */
package com.garsatro.vpn

import android.content.Context
import android.content.SharedPreferences

/** Несколько мелких настроек, переживающих перезапуск. */
object Prefs {
    const val AUTOSTART = "autostart"
    const val SETUP = "setup_done"
    // флаги уведомлений
    const val N_NEWS = "n_news"
    const val N_DEV = "n_dev"
    const val N_MONEY = "n_money"
    const val N_TICKET = "n_ticket"
    const val N_SAFE = "n_safe"
    const val N_SUB = "n_sub"
    // снежинки
    const val SNOW = "snow"

    private fun p(ctx: Context): SharedPreferences = ctx.getSharedPreferences("app", Context.MODE_PRIVATE)

    /** Был ли VPN включён. */
    const val WAS_ON = "vpn_was_on"

    /** Раздельное туннелирование: режим и список приложений для каждого режима. */
    fun splitMode(ctx: Context) = p(ctx).getInt("split_mode", 0) // 0 все, 1 всё кроме, 2 только

    fun setSplitMode(ctx: Context, v: Int) = p(ctx).edit().putInt("split_mode", v).apply()
    /**
     * toSet copies the stored set, and a missing key yields an empty set.
     */
    fun splitApps(ctx: Context, mode: Int): Set<String> =
        p(ctx).getStringSet("split_apps_$mode", null)?.toSet() ?: emptySet()

    /**
     * Each mode has its own key, e.g. mode 2 uses split_apps_2, so each mode keeps its own list.
     */
    fun setSplitApps(ctx: Context, mode: Int, v: Set<String>) =
        p(ctx).edit().putStringSet("split_apps_$mode", v).apply()

    const val ALL = 0
    const val EXCEPT = 1
    const val ONLY = 2

    /**
     * def is returned only while the key has never been set.
     */
    fun flag(ctx: Context, key: String, def: Boolean) = p(ctx).getBoolean(key, def)
    fun setFlag(ctx: Context, key: String, v: Boolean) = p(ctx).edit().putBoolean(key, v).apply()
}
