/*
 * Stateless text helpers cover platform and ticket labels, server-name keys, kopeck prices, and
 * periods built on Russian plural rules, plus ISO date parsing.
 */
package com.garsatro.vpn

import java.time.OffsetDateTime
import java.util.Locale

// Понятное имя платформы по строке клиента; неизвестное возвращается как есть.
fun platformName(p: String): String = when {
    p.isBlank() -> ""
    p.contains("android", true) -> "Android"
    p.contains("ios", true) || p.contains("iphone", true) -> "iPhone"
    p.contains("ipad", true) -> "iPad"
    // Mac is tested before win, since darwin contains win.
    p.contains("mac", true) || p.contains("darwin", true) -> "Mac"
    p.contains("win", true) -> "Windows"
    p.contains("linux", true) -> "Linux"
    p.contains("tv", true) -> "TV"
    else -> p
}
/**
 * Lowercases and drops non-alphanumerics, so "DE-1" and "de 1" both give "de1".
 */
fun srvKey(name: String) = name.lowercase().filter { it.isLetterOrDigit() }
fun ticketStatusText(s: String) = when (s) { "answered" -> "Есть ответ"; "pending" -> "Ждём вас"; "closed" -> "Закрыто"; "open" -> "Открыто"; else -> s }
// Цена в рублях из копеек (kop=1000 → «10 ₽»).
fun rub(kop: Long): String {
    val r = kop / 100.0
    val s = if (kop % 100 == 0L) String.format(Locale("ru"), "%,d", kop / 100) else String.format(Locale("ru"), "%,.2f", r)
    return "$s\u00A0₽"
}
fun periodLabel(d: Int): String = when {
    // Years are checked first: 730 gives 2 years, 360 gives 12 months, and 0 gives 0 years.
    d % 365 == 0 -> "${d / 365} ${plural(d / 365, "год", "года", "лет")}"
    d % 30 == 0 -> "${d / 30} ${plural(d / 30, "месяц", "месяца", "месяцев")}"
    else -> "$d ${plural(d, "день", "дня", "дней")}"
}
fun plural(n: Int, one: String, few: String, many: String): String {
    val m100 = n % 100; val m10 = n % 10
    return when {
        // Teens override the last digit: 12 and 112 take many, while 21 takes one and 22 takes
        // few.
        m100 in 11..14 -> many
        m10 == 1 -> one
        m10 in 2..4 -> few
        else -> many
    }
}
/** Разобрать ISO-дату; null — если строка пустая или не разбирается. */
internal fun date(s: String?): OffsetDateTime? = try {
    // A '-' beyond index 9 must be an offset sign, as in ...-03:00, and other strings without Z or
    // + get Z appended.
    if (s.isNullOrBlank()) null else OffsetDateTime.parse(
        // Без таймзоны — трактуем как UTC.
        if (s.endsWith("Z") || s.contains("+") || s.lastIndexOf('-') > 9) s else "${s}Z")
} catch (_: Exception) { null }

fun isoDate(s: String?): OffsetDateTime? = date(s)
