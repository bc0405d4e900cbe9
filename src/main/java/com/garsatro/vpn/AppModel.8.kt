/*
 * Routes push notifications and action names to app screens, switches the active subscription and
 * runs the "repair internet" chain, all inside one shared scope. Screen changes go through home()
 * to reset and go() to open a target. Subscription and repair state live in fields that the UI
 * observes.
 */
package com.garsatro.vpn

import android.app.NotificationManager
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AppModel(
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val api: Api
) {

    // Открывает сообщение из пуша по его id из инбокса.
    fun openPush(id: String) {
        // An unknown id does nothing. The notification id cancelled below is (hashCode and 0xFFFF)
        // + 6000, so it falls in 6000..71535.
        val m = Inbox.find(ctx, id) ?: return
        // убираем само системное уведомление из шторки — инбокс-запись остаётся
        ctx.getSystemService(NotificationManager::class.java)
            .cancel((id.hashCode() and 0xFFFF) + 6000)
        // служебные пуши (open == "") пометку в инбоксе не получают
        if (m.open.isEmpty()) return openMsg(m)
        // The inbox entry is re-added as a read copy before the message opens.
        Inbox.add(ctx, m.copy(read = true))
        openMsg(m)
    }

    // Переход на экран по названию действия; arg — id тикета или подписки.
    fun openFrom(what: String, arg: Long) {
        // "update" and "vpn" are handled before any login check, so they work for guests too.
        if (what == "update") return checkUpdate(true)
        if (what == "vpn") return home(start)
        // A guest's GUEST action opens the servers screen only for "servers"; every other one
        // opens support.
        if (!api.loggedIn && what in GUEST) {
            return home(if (what == "servers") Screen.SERVERS else Screen.SUPPORT)
        }
        // For guests, every other action except "login" is ignored.
        if (!api.loggedIn) {
            if (what == "login") home(Screen.LOGIN)
            return
        }
        // The cabinet is shown first, and each target then opens from it; an unmatched name leaves
        // the cabinet showing.
        home(Screen.CABINET)
        when (what) {
            "support" -> home(Screen.SUPPORT)
            "ticket" -> { home(Screen.SUPPORT); ticketId = arg; go(Screen.TICKET) }
            "friends" -> go(Screen.FRIENDS)
            "buy" -> go(Screen.BUY)
            "topup" -> go(Screen.TOPUP)
            "promo" -> go(Screen.PROMO)
            "devices" -> { if (arg > 0) useSub(arg); go(Screen.DEVICES) }
            "gift" -> go(Screen.GIFT)
            "renew" -> { if (arg > 0) useSub(arg); go(Screen.RENEW) }
            "settings" -> go(Screen.SETTINGS)
            "security" -> go(Screen.SECURITY)
            "news" -> go(Screen.NEWS)
            "servers" -> home(Screen.SERVERS)
        }
    }

    fun pickSub(id: Long) {
        subId = id
        deviceLimit = null
        error = null
        ctx.getSharedPreferences("app", 0).edit().putLong("sub", id).apply()
        val s = sub ?: return
        loadDevicesCount(s)
        Servers.cancelLoads()
        if (detached) return detach(id)
        scope.launch {
            for (h in s.region_hosts) {
                // Hosts are tried in order: a failure or null result moves on to the next host,
                // and the first non-null result ends the loop.
                runCatching { api.region(id, h) }.getOrNull() ?: continue
                // subId == id skips detaching if another subscription was picked while the request
                // ran.
                if (detached && subId == id) detach(id)
                return@launch
            }
        }
    }
    // Цепочка «Починить интернет». Итог — человеческий текст для экрана.
    var repairing by mutableStateOf(false)
        private set
    var repairOk by mutableStateOf<Boolean?>(null)
    var repairText by mutableStateOf("")
        private set
    fun repair(connect: () -> Unit) {
        if (repairing) return
        repairing = true; repairOk = null
        repairText = "Проверяем интернет…"
        scope.launch {
            // Cancellation is rethrown so the coroutine still stops; any other exception becomes
            // false with readable text.
            val r = try { fix(connect) }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { false to e.human }
            finally { repairing = false }
            repairOk = r.first; repairText = r.second
        }
    }
}
