/*
 * Polls two status endpoints in order and builds Status from the first reply that contains a
 * servers array. Errors skip ahead to the next endpoint, and null means none worked.
 */
package com.garsatro.vpn

import okhttp3.Request
import org.json.JSONObject

/** Статус серверов: адреса пробуются по очереди (тот же json). null — ни один не дал ответа. */
suspend fun statusFetch(): Status? {
    for (base in listOf("https://status-one.example", "https://status-two.example")) {
        try {
            val txt = http.newCall(Request.Builder().url("$base/api/status.php").build())
                .execute().use { it.body?.string() ?: "" }
            val j = JSONObject(txt)
            // With no servers array, the next address is tried instead of returning an empty list.
            val arr = j.optJSONArray("servers") ?: continue
            return Status(
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    // Absent flags read false, and absent latency and check time read zero.
                    SrvStatus(str(o, "name"), str(o, "cc"), o.optBoolean("online"),
                        o.optBoolean("maintenance"), o.optInt("latencyMs"))
                },
                j.optLong("lastCheckTs"),
            )
        } catch (_: Exception) {}
    }
    return null
}
