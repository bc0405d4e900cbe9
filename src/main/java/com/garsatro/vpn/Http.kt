/*
 * Configures the shared OkHttp client, whose network interceptor sets a Sent tag and strips access
 * headers from requests not sent over HTTPS to OUR_HOSTS, plus helpers that read optional JSON
 * strings and map exceptions to user-readable ApiError values.
 */
package com.garsatro.vpn

import android.util.Log
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.json.JSONObject

/** Тип содержимого JSON. */
val JSON = "application/json".toMediaType()

/** Единственные хосты, которым отдаётся наш токен. */
val OUR_HOSTS = setOf("cabinet.example", "cabinet-backup.example")

/** Общий клиент: заголовки доступа уходят только на наши хосты и только по HTTPS. */
val http: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(12, TimeUnit.SECONDS)
    .readTimeout(60, TimeUnit.SECONDS)
    // Network-интерсептор: видит окончательный URL уже после редиректов.
    // Метка Sent отмечает, что запрос действительно ушёл в сеть.
    .addNetworkInterceptor { chain ->
        val request = chain.request()
        // Set before proceed, so the flag is true even when the call then fails.
        request.tag(Sent::class.java)?.yes = true
        chain.proceed(
            if (request.header("X-Cabinet-Auth") != null && !(request.isHttps && request.url.host in OUR_HOSTS)) {
                // Both headers are dropped together, so a redirect to plain HTTP or another host
                // carries neither.
                request.newBuilder().removeHeader("X-Cabinet-Auth").removeHeader("Authorization").build()
            } else request
        )
    }
    .build()

/** Строковое поле, которого может не быть. */
fun JSONObject.str(k: String): String = if (has(k) && !isNull(k)) optString(k) else ""
@JvmName("strOf") fun str(o: JSONObject, k: String): String = o.str(k)

/** Текст об ошибке, который можно показать человеку. */
val Throwable.human: String
    get() = when (this) {
        is ApiError -> message ?: "Что-то пошло не так. Попробуйте ещё раз."
        // Отмену не показываем.
        is CancellationException -> ""
        is IOException -> "Нет связи. Проверьте интернет."
        else -> "Что-то пошло не так. Попробуйте ещё раз."
    }

/** Приводит любое исключение к ApiError; отмену пробрасывает дальше. */
fun Exception.api(): ApiError = when (this) {
    is CancellationException -> throw this
    is ApiError -> this
    else -> {
        Log.w("VpnApp", "непонятный ответ", this)
        // Status 0 means no server status; the message comes from human, so an IOException yields
        // the no-connection text.
        ApiError(0, human)
    }
}
@JvmName("apiOf") fun api(e: Exception): ApiError = e.api()
