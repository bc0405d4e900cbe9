/*
 * Fetches back with exactly one trailing slash, returning the body, empty if absent, or null on
 * any failure.
 */
package com.garsatro.vpn

import okhttp3.Request

/** GET по адресу back (со слешем в конце) и тело ответа; null — если запрос не удался. */
suspend fun oauthRedirectPage(back: String): String? = try {
    val req = Request.Builder().url(back.trimEnd('/') + "/").build()
    http.newCall(req).execute().use { it.body?.string() ?: "" }
} catch (_: Throwable) { null }
