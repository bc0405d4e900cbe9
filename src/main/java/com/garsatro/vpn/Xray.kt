/*
 * Builds JSON configs for the Libv2ray core and measures server latency through it, then ranks
 * servers by the results. vpnConfig and pingConfig produce config text. one measures a single
 * outbound. race runs several outbounds at once and keeps the fastest. ping uses race for grouped
 * servers and stores the winner in inGroup, so later vpnConfig calls route through it. measure and
 * ranked ping whole lists in parallel and write into the shared session cache, which order reads
 * to sort servers. The cache, its timestamp, cacheNet and the down set persist across calls, and a
 * change of active network discards the cache.
 */
package com.garsatro.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import libv2ray.Libv2ray
import org.json.JSONArray
import org.json.JSONObject

object Xray {
    private var inited = false

    /**
     * Sets up the core environment once. one calls this before every measurement, so callers need
     * not call it first.
     */
    @Synchronized fun init(ctx: Context) {
        if (inited) return
        Libv2ray.initCoreEnv(ctx.filesDir.absolutePath, "")
        inited = true
    }

    private fun outbounds(server: Server): JSONArray {
        // A grouped server uses the outbound that last won its race; before any race has finished,
        // it uses the server's own outbound. Parsing from toString gives a fresh object, so adding
        // the tag leaves the stored outbound unchanged.
        val countered = inGroup[server.id] ?: server.outbound
        return JSONArray()
            .put(JSONObject(countered.toString()).put("tag", "proxy"))
            .put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
            .put(JSONObject().put("tag", "block").put("protocol", "blackhole"))
    }

    /**
     * Private, loopback, link-local and carrier-grade NAT ranges for IPv4 and IPv6, which
     * vpnConfig's only routing rule sends to the direct outbound.
     */
    private val privateNets = JSONArray(listOf(
        "10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "127.0.0.0/8",
        "169.254.0.0/16", "100.64.0.0/10", "fc00::/7", "fe80::/10", "::1/128"
    ))

    /**
     * Sniffing with routeOnly reads HTTP, TLS and QUIC host names for routing without rewriting
     * the destination. Traffic that matches no rule goes to the first outbound, the proxy.
     */
    fun vpnConfig(server: Server): String {
        val cfg = JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("inbounds", JSONArray().put(
                JSONObject()
                    .put("tag", "tun")
                    .put("protocol", "tun")
                    .put("settings", JSONObject().put("name", "xray0").put("mtu", 1500))
                    .put("sniffing", JSONObject()
                        .put("enabled", true)
                        .put("destOverride", JSONArray(listOf("http", "tls", "quic")))
                        .put("routeOnly", true))
            ))
            .put("outbounds", outbounds(server))
            .put("routing", JSONObject()
                .put("domainStrategy", "AsIs")
                .put("rules", JSONArray().put(
                    JSONObject()
                        .put("type", "field")
                        .put("ip", privateNets)
                        .put("outboundTag", "direct")
                )))
        return cfg.toString()
    }

    /**
     * The config holds only the given outbound, tagged proxy, with logging off, and is used by one
     * to measure delay.
     */
    internal fun pingConfig(ob: JSONObject): String {
        val cfg = JSONObject()
            .put("log", JSONObject().put("loglevel", "none"))
            .put("outbounds", JSONArray().put(JSONObject(ob.toString()).put("tag", "proxy")))
        return cfg.toString()
    }

    // Outbound that won the last race for each grouped server.
    private val inGroup = ConcurrentHashMap<String, JSONObject>()

    /**
     * Returns milliseconds, or -1 when nothing answered. In the sort key, cached {a:120, b:-1} and
     * an absent c give a=120, c=MAX-1, b=MAX.
     */
    suspend fun ping(ctx: Context, server: Server): Long {
        if (!server.group) return one(ctx, server.outbound)
        // Spares are tried by cached ping: measured ones first, unmeasured next, failed last.
        val alts = server.spare.sortedBy { cache[it.id]?.let { v -> if (v > 0) v else Long.MAX_VALUE } ?: (Long.MAX_VALUE - 1) }
            .map { it.outbound }
        // The first round races the primary outbound together with server.more, and spares follow
        // in rounds of five, so 12 spares give rounds of 5, 5 and 2. The first round with any
        // success ends the search.
        val groups = listOf(listOf(server.outbound) + server.more) + alts.chunked(5)
        for (g in groups) {
            val winner = race(ctx, g) ?: continue
            // Storing the winner and its time lets outbounds use it and lets ready skip a new
            // race.
            inGroup[server.id] = winner.first
            groupAt[server.id] = SystemClock.elapsedRealtime()
            return winner.second
        }
        return -1
    }

    private suspend fun race(ctx: Context, group: List<JSONObject>): Pair<JSONObject, Long>? {
        val results = ConcurrentHashMap<Int, Long>()
        // Jobs run on bg, not the caller's scope, so race returns at its deadline after cancelling
        // them instead of waiting for every job to finish.
        val jobs = group.mapIndexed { i, ob -> bg.launch { results[i] = one(ctx, ob) } }
        val start = SystemClock.elapsedRealtime()
        var firstOkAt = 0L
        try {
            while (jobs.any { !it.isCompleted }) {
                delay(50)
                val now = SystemClock.elapsedRealtime() - start
                // Polling every 50 ms: if the first success is seen at 300 ms, the loop breaks
                // once now passes 900 ms, unless all jobs finish earlier.
                if (firstOkAt == 0L && results.values.any { it > 0 }) firstOkAt = now
                // After the first success give the others 600 ms more; give up after 8 s.
                if (firstOkAt > 0 && now - firstOkAt > 600) break
                if (now > 8000) break
            }
        } finally {
            jobs.forEach { it.cancel() }
        }
        // Failed (-1) results and jobs that never wrote are ignored, and the key indexes back into
        // group. The result is null when no outbound answered.
        val best = results.entries.filter { it.value > 0 }.minByOrNull { it.value } ?: return null
        return group[best.key] to best.value
    }

    // Races a grouped server's outbounds unless a winner was picked on this network within the last minute.
    suspend fun ready(ctx: Context, s: Server) {
        if (!s.group) return
        // When no race is recorded, the default of -60000 makes the elapsed difference at least
        // 60000, so a race always runs.
        if (net(ctx) == cacheNet && SystemClock.elapsedRealtime() - (groupAt[s.id] ?: -60_000L) < 60_000L) return
        ping(ctx, s)
    }

    private val groupAt = ConcurrentHashMap<String, Long>()

    /**
     * Uses the IO dispatcher because the measurement blocks. Exceptions and non-positive delays
     * both become -1, the failure value used by the cache and ranking.
     */
    internal suspend fun one(ctx: Context, ob: JSONObject): Long = withContext(Dispatchers.IO) {
        init(ctx)
        try {
            val ms = Libv2ray.measureOutboundDelay(pingConfig(ob), "https://www.gstatic.com/generate_204")
            if (ms > 0) ms else -1L
        } catch (_: Exception) { -1L }
    }

    /**
     * The result is empty when there is no active network.
     */
    internal fun net(ctx: Context): String = ctx.getSystemService(ConnectivityManager::class.java)
        .activeNetwork?.toString() ?: ""

    // Pings every server, at most 8 at a time, and reports each result; a cache
    // measured on another network is dropped first.
    suspend fun measure(ctx: Context, list: List<Server>, onResult: (String, Long) -> Unit) = coroutineScope {
        val n = net(ctx)
        if (n != cacheNet) { cache.clear(); cacheNet = n }
        val sem = Semaphore(8)
        list.forEach { s ->
            launch {
                sem.acquire(); try {
                    // remember runs before onResult, so callbacks see the cache already updated.
                    val ms = ping(ctx, s); remember(s.id, ms); onResult(s.id, ms)
                } finally { sem.release() }
            }
        }
    }

    // Session result cache, bound to the network it was measured on.
    internal val cache = ConcurrentHashMap<String, Long>()      // serverId -> ms (-1 = failed)
    /**
     * Uses wall-clock time; ranked compares it against 3 minutes.
     */
    @Volatile private var cacheAt = 0L
    @Volatile internal var cacheNet = ""
    fun remember(id: String, ms: Long) { cache[id] = ms; cacheAt = System.currentTimeMillis() }
    fun forget() { cache.clear() }

    // Servers marked unusable for this session; ranking skips them while others remain.
    private val down = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    fun markDown(id: String) { down.add(id) }
    fun clearDown() { down.clear() }

    // Servers with a positive ping, fastest first. LTE-flagged servers only as a last resort.
    private fun order(list: List<Server>, ping: (String) -> Long?): List<Server> {
        // Servers marked down are excluded unless that would leave nothing
        val alive = list.filter { it.id !in down }
        // If every server is marked down, the whole list is ranked again.
        val pool = alive.ifEmpty { list }
        // Servers without a positive ping are dropped
        val tried = pool.filter { (ping(it.id) ?: -1L) > 0 }.sortedBy { ping(it.id) }
        // autoLte servers only when nothing else works
        val good = tried.filter { !it.autoLte }
        return good.ifEmpty { tried }
    }

    fun choose(list: List<Server>, ping: (String) -> Long?): Server? = order(list, ping).firstOrNull()

    // Ranks the servers by ping, reusing the session cache when it is still valid.
    // Non-whitelist and whitelist servers are measured as separate groups.
    suspend fun ranked(ctx: Context, list: List<Server>): List<Server> {
        if (list.isEmpty()) return list
        // Prefers servers that are neither down nor autoLte. If none remain, it falls back to
        // servers that are not down, then to the whole list. For example, two autoLte servers with
        // none down both stay.
        val eligible = list.filter { it.id !in down }.ifEmpty { list }
            .filter { !it.autoLte }.ifEmpty { list.filter { it.id !in down }.ifEmpty { list } }

        val n = net(ctx)
        // Reuse the cache if it was measured on this network within 3 minutes
        // and covers at least half of the pool.
        val measuredHit = eligible.count { cache.containsKey(it.id) }
        // With 10 eligible servers, 5 cached gives 10 >= 10 and the cache is reused; 4 cached
        // gives 8 < 10 and measuring starts. A cache in which every server failed also leads to a
        // new measurement.
        if (n == cacheNet && System.currentTimeMillis() - cacheAt < 180_000 && measuredHit * 2 >= eligible.size) {
            val r = order(eligible) { cache[it] }
            if (r.isNotEmpty()) return r
        }
        // A cache from another network is dropped before measuring.
        if (n != cacheNet) { cache.clear(); cacheNet = n }

        val results = java.util.concurrent.ConcurrentHashMap<String, Long>()
        val nonWl = eligible.filter { !it.whitelist }
        val wl = eligible.filter { it.whitelist }
        val jobs = mutableListOf<Job>()
        // non-whitelist first, then whitelist; each group at most 8 pings at once
        for (grp in listOf(nonWl, wl)) {
            // Each group gets its own semaphore, so both groups are launched at once and up to 16
            // pings can run together.
            val sem = Semaphore(8)
            grp.forEach { s ->
                jobs += bg.launch {
                    sem.acquire(); try { val ms = ping(ctx, s); results[s.id] = ms; remember(s.id, ms) }
                    finally { sem.release() }
                }
            }
        }
        val start = SystemClock.elapsedRealtime()
        var firstOkAt = 0L
        try {
            while (jobs.any { !it.isCompleted }) {
                delay(100)
                val now = SystemClock.elapsedRealtime() - start
                if (firstOkAt == 0L && results.values.any { it > 0 }) firstOkAt = now
                // Stops 1200 ms after the first success, or after 15 s overall.
                if (firstOkAt > 0 && now - firstOkAt > 1200) break
                if (now > 15000) break
            }
        } finally { jobs.forEach { it.cancel() } }

        // rank by measured ping; if nothing answered, fall back to a single server
        val ranked = order(eligible) { results[it] }
        // This fallback returns one unmeasured server, taken from the non-whitelist group when it
        // has any.
        return ranked.ifEmpty { (if (nonWl.isNotEmpty()) nonWl else wl).take(1) }
    }

    suspend fun fastest(ctx: Context, list: List<Server>): Server? = ranked(ctx, list).firstOrNull()

    /**
     * SupervisorJob keeps one failing measurement from cancelling its sibling jobs. The scope is
     * never cancelled.
     */
    private val bg = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
