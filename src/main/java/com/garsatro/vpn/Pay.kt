/*
 * Tracks one payment through shared prefs: start saves the time, the method and the prior balance,
 * and waiting treats a payment as open for up to 40 minutes from that time. A watcher calls step
 * repeatedly, sleeping pause between calls. Tracking ends when the live balance exceeds the saved
 * one or time runs out. stepCount lives only in memory and is reset by start.
 */
package com.garsatro.vpn

import android.content.Context
import android.content.SharedPreferences

/** Tracks a started payment and waits until the balance grows, checking
 *  the payment status now and then. All state lives in prefs. */
object Pay {
    private var stepCount = 0

    /**
     * 40 minutes in milliseconds, 2,400,000.
     */
    private const val LIFE = 40L * 60 * 1000
    private fun prefs(ctx: Context): SharedPreferences = Notifier.prefs(ctx)

    /** Remembers the start time, the method and the balance before the payment. */
    fun start(ctx: Context, method: String, before: Long) {
        stepCount = 0
        prefs(ctx).edit()
            .putLong("pay_at", System.currentTimeMillis())
            .putString("pay_how", method)
            .putLong("pay_bal", before).apply()
    }

    fun done(ctx: Context) {
        if (prefs(ctx).contains("pay_at"))
            prefs(ctx).edit().remove("pay_at").remove("pay_how").remove("pay_bal").apply()
    }

    private fun ago(ctx: Context) = System.currentTimeMillis() - prefs(ctx).getLong("pay_at", 0L)
    /**
     * The range check also rejects a negative age, so a clock set backwards ends the wait.
     */
    fun waiting(ctx: Context) = prefs(ctx).contains("pay_at") && ago(ctx) in 0..LIFE

    /** Poll interval: 10 s during the first 10 minutes of a payment, 30 s after. */
    fun pause(ctx: Context): Long = if (ago(ctx) < 10 * 60_000) 10_000L else 30_000L

    /** One watcher step during a payment: reads the live balance, and every
     *  3rd step also asks the server for the payment status. */
    suspend fun step(ctx: Context) {
        if (!waiting(ctx)) { done(ctx); return }
        // Post-increment makes steps 0, 3, 6 ask, so the first step always queries the server.
        if (stepCount++ % 3 == 0) ask(ctx)
        val now = Cabinet(Api(ctx)).me().balanceKop
        // The Long.MAX_VALUE default means a missing saved balance never ends tracking here.
        if (now > prefs(ctx).getLong("pay_bal", Long.MAX_VALUE)) done(ctx)
    }

    /** Asks the server for the status of the pending payment; errors are ignored. */
    suspend fun ask(ctx: Context) {
        if (!waiting(ctx)) return
        val how = prefs(ctx).getString("pay_how", null) ?: return
        // The result is discarded, and any failure is swallowed.
        runCatching { Cabinet(Api(ctx)).checkPayment(how) }
    }
}
