/*
 * Reads what a server's name tells: its title and the note after a "|" or " · ", the ∞ mark of
 * unlimited traffic, the country from a status code or from the flag in the name, and whether the
 * server belongs to the LTE whitelists. plain strips the flags, emoji and marks a panel puts into
 * names, so the rest reads as text.
 */
package com.garsatro.vpn

import java.util.Locale

// Флаги, эмодзи и значки в именах серверов.
private val MARKS = Regex("[\\p{So}\\p{Sk}\\p{Cs}\\uFE0F\\u200D]")

// Пробелы подряд; plain сводит их в один.
private val SPACES = Regex("\\s+")

// Граница названия и пояснения: «|» или « · ».
private val NOTE_SEPARATOR = Regex("\\s*\\|\\s*|\\s+·\\s+")

/** Текст имени без флагов и эмодзи. */
fun plain(name: String): String = name.replace(MARKS, " ").replace(SPACES, " ").trim()

/** Подпись сервера: название, пояснение после «|» и отметка безлимита ∞.
 *  Имя из одного флага называет страну по коду cc. */
fun serverLabel(name: String, cc: String?): SrvLabel {
    val parts = plain(name.replace("∞", " ")).split(NOTE_SEPARATOR, limit = 2)
    val title = parts[0].trim()
        .ifEmpty { cc?.let { Locale("", it).getDisplayCountry(Locale("ru")) }.orEmpty() }
        .ifEmpty { name.trim() }
    return SrvLabel(title, parts.getOrElse(1) { "" }.trim(), name.contains('∞'))
}

fun serverTitle(name: String): String = serverLabel(name, null).title

/** Код страны: из статуса, иначе по флагу в имени; null — не известен. */
fun serverCc(name: String, cc: String?): String? {
    if (cc != null && cc.length == 2) return cc.uppercase()
    // Флаг — две буквы-индикатора региона подряд (U+1F1E6…U+1F1FF).
    val cps = name.codePoints().toArray()
    for (i in 0 until cps.size - 1) {
        val a = cps[i] - 0x1F1E6; val b = cps[i + 1] - 0x1F1E6
        if (a in 0..25 && b in 0..25) return "${'A' + a}${'A' + b}"
    }
    return null
}

// Серверы белых списков: LTE или «белые списки» в имени.
private val WHITE = Regex("(?<![\\p{L}\\p{N}])LTE(?![\\p{L}\\p{N}])|бел(ый|ые|ых|ого) спис|white ?list",
    RegexOption.IGNORE_CASE)

fun isWhitelist(name: String): Boolean = WHITE.containsMatchIn(name)
