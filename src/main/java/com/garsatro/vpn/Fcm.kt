/*
 * Sets up Firebase push from a JSON config kept under key "fcm" in the "inbox" prefs. update
 * checks a new config and stores it, then calls start. start rebuilds the options from the stored
 * text, creates the Firebase app once, subscribes to the topic and passes the token to
 * Codes.token. renew deletes the token and then runs start again, at most once per ten minutes.
 */
package com.garsatro.vpn

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

// Push через FCM: конфиг хранится в prefs "inbox" под ключом "fcm".
// Если конфига нет или он некорректен — FCM не поднимается.
object Fcm {
    private const val TOPIC = "garsatro"

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("inbox", Context.MODE_PRIVATE)

    // Собрать FirebaseOptions из конфига; null, если поля пусты или не в нужном формате.
    fun options(o: JSONObject): FirebaseOptions? {
        val project = str(o, "project")
        val app = str(o, "app")
        val key = str(o, "key")
        val sender = str(o, "sender")
        if (project.isEmpty() || key.isEmpty()) return null
        // Sender must be all digits and app must match digits:digits:android: followed by
        // lowercase hex. Any mismatch, or an empty project or key, returns null.
        if (!sender.matches(Regex("\\d+"))) return null
        if (!app.matches(Regex("\\d+:\\d+:android:[0-9a-f]+"))) return null
        return FirebaseOptions.Builder()
            .setProjectId(project).setApplicationId(app)
            .setApiKey(key).setGcmSenderId(sender)
            .build()
    }

    // Поднять FCM с последним применённым конфигом: токен + подписка на topic.
    fun start(ctx: Context) {
        val json = prefs(ctx).getString("fcm", null) ?: return
        // A missing entry, unparseable JSON or a config that fails the checks all make start
        // return silently.
        val opts = try { options(JSONObject(json)) } catch (_: Throwable) { null } ?: return
        try {
            // The app is initialized only when none exists yet, so an app that already exists
            // keeps its earlier options.
            if (FirebaseApp.getApps(ctx).isEmpty()) FirebaseApp.initializeApp(ctx, opts)
            FirebaseMessaging.getInstance().subscribeToTopic(TOPIC)
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { Codes.token(ctx, it ?: "") }
        } catch (_: Throwable) { /* push отключён */ }
    }

    /**
     * Elapsed-realtime of the last accepted renew. Zero means no renew yet, so the first call
     * always goes through.
     */
    private var renewed = 0L
    // Отозвать токен и выдать новый. Не чаще раза в 10 минут.
    @Synchronized fun renew(ctx: Context) {
        val now = SystemClock.elapsedRealtime()
        // Example: an accepted call at 1000 ms makes a call at 300000 ms return early, while a
        // call at 601000 ms goes ahead.
        if (renewed > 0 && now - renewed < 600_000L) return
        renewed = now
        // start runs once deletion completes, whether it succeeded or failed, and then fetches a
        // fresh token.
        try { FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener { start(ctx) } } catch (_: Throwable) {}
    }

    // Сохранить новый корректный конфиг и поднять FCM.
    fun update(ctx: Context, o: JSONObject) {
        if (options(o) == null) return
        // An identical stored string skips both the write and the restart. The check compares raw
        // text, so the same fields in a different key order count as a new config.
        if (prefs(ctx).getString("fcm", null) == o.toString()) return
        prefs(ctx).edit().putString("fcm", o.toString()).apply()
        start(ctx)
    }
}
