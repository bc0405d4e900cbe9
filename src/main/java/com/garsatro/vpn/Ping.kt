/*
 * Sends a heartbeat to the server, then takes in any messages that come back in the reply. soon
 * throttles calls and starts a background send. send runs under a mutex: it posts the pending
 * "got" and "open" reports and marks them reported only on status 200. It then applies the FCM
 * settings, passes each push through take, and confirms the newly received ids in a second POST.
 * take uses fits to decide the audience for each push and night to choose quiet notifications.
 */
package com.garsatro.vpn

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.time.LocalTime
import java.util.UUID

// Heartbeat: reports received and opened messages, applies FCM settings from the
// reply and takes in any pushes it carries.
object Ping {
    /**
     * Lets only one send round run at a time, so a round reads the pending reports only after the
     * round before it has marked its own.
     */
    private val lock = Mutex()

    // Hour source for night().
    var hour: () -> Int = { LocalTime.now().hour }

    /**
     * Holds the elapsedRealtime of the last scheduled send; 0 means no send has been scheduled
     * yet.
     */
    private var last = 0L

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("inbox", Context.MODE_PRIVATE)

    // Installation id, created once and kept in prefs.
    private fun id(ctx: Context): String {
        prefs(ctx).getString("id", null)?.let { return it }
        // commit writes the id before returning, so later calls read the same value.
        return newId(ctx).also { prefs(ctx).edit().putString("id", it).commit() }
    }

    // Hash of ANDROID_ID when available, otherwise a random UUID without dashes.
    private fun newId(ctx: Context): String {
        val android = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
        if (!android.isNullOrEmpty()) {
            // SHA-256 gives 32 bytes, which is 64 hex characters; take(32) keeps the first 32, the
            // same length as a UUID without dashes.
            return MessageDigest.getInstance("SHA-256").digest("garsatro-count|$android".toByteArray())
                .joinToString("") { "%02x".format(it) }.take(32)
        }
        return UUID.randomUUID().toString().replace("-", "")
    }

    fun soon(ctx: Context, force: Boolean = false) {
        val now = SystemClock.elapsedRealtime()
        // Example: last is 100000 and now is 200000, a gap of 100000, so the call returns; at
        // 221000 it goes ahead. Calls with force skip this check.
        if (!force && last > 0L && now - last < 120_000) return
        // last is set before the send runs, so a failed round still holds off the next call for
        // two minutes.
        last = now
        // runCatching swallows any failure; the reports stay pending for a later round.
        CoroutineScope(Dispatchers.IO)
            .launch { runCatching { send(ctx) } }
    }

    suspend fun send(ctx: Context) {
        // Only one round at a time.
        lock.withLock {
            val got = Inbox.report(ctx, "got")
            val open = Inbox.report(ctx, "open")
            val api = Api(ctx)
            val reply = api.rawCall(
                "POST", "/__app/ping",
                JSONObject()
                    .put("id", id(ctx))
                    .put("v", 23)
                    .put("vn", "1.0.22")
                    .put("on", VpnStatus.state.value == VpnState.ON)
                    .put("got", JSONArray(got))
                    .put("open", JSONArray(open))
            )
            if (reply.status != 200) return                               // reports stay pending for the next round
            // Only the ids that were sent get marked, so ids added during the request stay
            // pending.
            Inbox.reported(ctx, "got", got)
            Inbox.reported(ctx, "open", open)
            val body = reply.body as? JSONObject ?: return
            body.optJSONObject("fcm")?.let { Fcm.update(ctx, it) }
            // Without a pushes list there is nothing to take or acknowledge.
            val pushes = body.optJSONArray("pushes") ?: return
            // Pushes are taken from the last index down to 0, and entries that are not objects are
            // skipped.
            for (i in pushes.length() - 1 downTo 0) pushes.optJSONObject(i)?.let { take(ctx, it) }
            // Acknowledge the messages taken in this round.
            val landed = Inbox.report(ctx, "got")
            if (landed.isEmpty()) return
            // The open list is empty here, so open reports go out only in the first request.
            val confirm = Api(ctx).rawCall(
                "POST", "/__app/ping",
                JSONObject()
                    .put("id", id(ctx))
                    .put("v", 23)
                    .put("vn", "1.0.22")
                    .put("on", VpnStatus.state.value == VpnState.ON)
                    .put("got", JSONArray(landed))
                    .put("open", JSONArray()),
            )
            // If this request fails, the ids stay pending and go out with the next round.
            if (confirm.status == 200) Inbox.reported(ctx, "got", landed)
        }
    }

    // Night: 23..08.
    fun night(): Boolean {
        // Example: hour 8 gives true, 9 gives false, and 23 gives true.
        val h = hour()
        return h >= 23 || h < 9
    }

    private suspend fun take(ctx: Context, o: JSONObject) {
        val id = o.str("id")
        // A push with no id, or one already seen, is dropped.
        if (id.isEmpty() || Inbox.seen(ctx, id)) return
        val aud = o.str("aud")
        val fit = fits(ctx, aud)
        if (fit == null) return // audience could not be decided now; try again later
        if (!fit) { Inbox.note(ctx, "seen", id); return } // not for us, we won't check again.
        Inbox.note(ctx, "seen", id)
        // A url is kept only if it starts with https, otherwise it is empty; a missing "at" gives
        // 0.
        val msg = Msg(
            id,
            o.str("title"),
            o.str("text"),
            o.str("open"),
            0L,
            o.str("url").takeIf { it.startsWith("https://") } ?: "",
            o.optLong("at"),
            false,
            false,
        )
        Inbox.add(ctx, msg)
        Inbox.note(ctx, "got", id)
        // Quiet at night unless the message is urgent.
        if (Prefs.flag(ctx, "n_news", true))
            // The third argument is true only for a non-urgent message at night. At hour 23 a
            // non-urgent push is quiet and an urgent one is not.
            Notifier.push(ctx, msg, !o.optBoolean("urgent") && night())
    }

    private suspend fun fits(ctx: Context, aud: String): Boolean? {
        if (aud == "all" || aud.isEmpty()) return true
        val api = Api(ctx)
        // Signed out: only the no-subscription audience can match.
        if (!api.loggedIn) {
            // When signed out this never returns null, so the push is settled at once.
            return aud == "nosub" && Servers.subUrl(ctx) == null
        }
        // Any failure while fetching subs gives null, which leaves the push unseen so it can be
        // tried again.
        val subs = runCatching { Cabinet(api).subs() }.getOrNull()
            ?: return null // subscriptions unknown: no decision
        val now = subs.filter { !it.expired }
        return when (aud) {
            "active" -> now.isNotEmpty()
            "trial" -> now.any { it.isTrial }
            "ending" -> now.any { it.daysLeft <= 3 }
            "nosub" -> now.isEmpty()
            else -> false // unknown audience
        }
    }
}
