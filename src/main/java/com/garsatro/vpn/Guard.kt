/*
 * Decides whether this phone should lose VPN access and carries out the cut-off. limited() first
 * checks the bound subscription's device list through Cabinet, marking the phone as seen or as
 * switched off, then tries Servers.fetch and turns its ApiError status into a reason stored in
 * why. block() acts on that reason, so it belongs after a limited() call that returned true.
 * Binding state lives in the "app" preferences under srv_sub, seen_sub and off_subs, and hit
 * counts blocks for observers.
 */
package com.garsatro.vpn

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

// Проверяет, есть ли у этого телефона место в подписке, и при необходимости отключает VPN.
object Guard {
    const val KEY = "По вашему ключу все места заняты. Попросите владельца подписки освободить место."
    const val TEXT = "Все места в подписке заняты, и этого телефона среди них нет. Освободите место или докупите ещё одно."
    const val DEAD = "Ключ больше не действует. Возможно, его перевыпустили."
    const val OFF = "Этот телефон отвязали от подписки. Чтобы вернуть VPN, откройте приложение и нажмите «Подключить этот телефон»."

    /**
     * These statuses count as a revoked key only when no subscription is bound.
     */
    val DEAD_CODES = setOf(403, 404, 410)

    // Увеличивается при каждом вызове block().
    val hit = MutableStateFlow(0)

    /**
     * Only a true result from limited() sets this; until then block() falls back to TEXT. Volatile
     * makes a value written on one thread visible to block() on another.
     */
    @Volatile private var why: String = TEXT

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("app", Context.MODE_PRIVATE)

    // Запоминаем привязанную подписку и сбрасываем отметку seen_sub.
    fun bind(ctx: Context, subId: Long) {
        prefs(ctx).edit().putLong("srv_sub", subId).putLong("seen_sub", 0).apply()
    }

    /**
     * 0 means nothing is bound, and limited() then skips the device check.
     */
    fun bound(ctx: Context): Long = prefs(ctx).getLong("srv_sub", 0)

    // Отмечаем, что телефон был в списке устройств привязанной подписки.
    fun see(ctx: Context, subId: Long) {
        if (bound(ctx) == subId) prefs(ctx).edit().putLong("seen_sub", subId).apply()
    }

    // Телефона нет в непустом списке, хотя раньше он там был, — значит, его отвязали.
    fun gone(ctx: Context, subId: Long, list: List<Device>): Boolean {
        if (list.isEmpty()) return false
        if (list.any { it.hwid == Servers.hwid(ctx) }) return false
        // True only if see() recorded this subscription after the last bind(), which resets
        // seen_sub to 0. Example: bind(7), see(7), then a non-empty list without this hwid gives
        // true; without see(7) it gives false.
        return prefs(ctx).getLong("seen_sub", 0) == subId
    }

    // Подписки, на которых телефон отвязали.
    fun off(ctx: Context): Set<Long> = prefs(ctx).getStringSet("off_subs", null).orEmpty()
        .mapNotNull { it.toLongOrNull() }.toSet()

    fun setOff(ctx: Context, subId: Long, v: Boolean) {
        // Ids are stored as strings. Adding an id already present or removing a missing one leaves
        // the set as it was.
        prefs(ctx).edit().putStringSet("off_subs", (if (v) off(ctx) + subId else off(ctx) - subId).map { "$it" }.toSet()).apply()
    }

    // Стираем все сохранённые привязки.
    fun reset(ctx: Context) {
        prefs(ctx).edit().remove("srv_sub").remove("seen_sub").remove("off_subs").remove("sub").apply()
    }

    // true — доступ нужно перекрыть; причина сохраняется в why.
    suspend fun limited(ctx: Context): Boolean {
        // With no URL, a non-http URL or no loaded servers, there is nothing to guard.
        val url = Servers.subUrl(ctx) ?: return false
        if (!url.startsWith("http")) return false
        if (Servers.load(ctx).isEmpty()) return false

        val api = Api(ctx)
        val sub = bound(ctx)

        val full: Boolean
        if (api.loggedIn && sub > 0) {
            // A failed device query never blocks; a cancelled one stops here.
            val (list, used, limit) = try {
                Cabinet(api).devices(sub)
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                return false
            }
            // The binding or login may change while the request is suspended, so a stale answer is
            // dropped.
            if (bound(ctx) != sub) return false
            if (!api.loggedIn) return false

            if (list.any { it.hwid == Servers.hwid(ctx) }) {
                see(ctx, sub)
                return false
            }
            // With no positive limit, the method returns false without reaching the fetch below.
            if (limit <= 0) return false
            if (gone(ctx, sub, list)) {
                setOff(ctx, sub, true)
                why = OFF
                return true
            }
            // Example: used 3 and limit 3 make full true, so a later fetch error below 500 blocks.
            full = used >= limit
        } else full = false

        try {
            Servers.fetch(ctx, url)
            return false
        } catch (e: ApiError) {
            // -499 never blocks. -403 always blocks, and when full is true any status under 500
            // also blocks.
            if (e.status == Servers.STALE) return false
            if (e.status == Servers.NO_PLACE || (full && e.status < 500)) {
                why = if (sub > 0) TEXT else KEY
                return true
            }
            // Коды из DEAD_CODES считаем отзывом ключа только без привязанной подписки.
            if (sub == 0L && e.status in DEAD_CODES) {
                why = DEAD
                return true
            }
            return false
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of being read as a harmless
            // error.
            throw e
        } catch (e: Exception) {
            return false // прочие ошибки — ничего не блокируем
        }
    }

    fun block(ctx: Context) {
        // An OFF reason calls Servers.forget, and every other reason calls Servers.drop.
        if (why == OFF) Servers.forget(ctx) else Servers.drop(ctx)
        // Read before stop() so the notice below reflects the state before the cut-off.
        val wasOn = VpnStatus.state.value != VpnState.OFF
        if (wasOn) {
            VpnStatus.error.value = why
            XrayVpnService.stop(ctx)
        }
        // При отвязке уведомление показываем, даже если VPN был выключен.
        if (!Notifier.visible && (wasOn || why == OFF)) {
            val title = if (why == OFF) "Этот телефон отвязали" else "VPN выключен"
            Notifier.show(ctx, 3002, title, why, "devices")
        }
        // Bumped on every call, even when the VPN was off and no notice was shown.
        hit.value += 1
    }
}
