/*
 * Classifies an installed app as Russian from its package id and display label, for callers that
 * pass both and get back a single yes/no. The id is only lowercased, while the label goes through
 * tidy so that the sets and patterns see one normalized form. The checks run in a fixed order:
 * SURE returns true at once, a game signal or a KEEP or FOREIGN match vetoes, and only then can a
 * PKG prefix, an exact WHOLE label or a NAME token give true. All patterns are top-level vals
 * built once, so calls share no mutable state.
 */
package com.garsatro.vpn

import java.text.Normalizer

/**
 * Russian-app detection by package name and app label.
 *
 *  * Label tokens match only at letter/digit boundaries (\p{L}/\p{N} lookarounds).
 *  * Package prefixes match whole package segments.
 *  * An allow-list of packages is always treated as Russian.
 *  * Games, browsers/VPN/proxy-like apps and foreign vendor packages are never treated as Russian.
 */

private val KEEP =
    Regex("browser|браузер|vpn|впн|proxy|прокси|telegram|телеграм|youtube|torrent|торрент")
/**
 * The Cyrillic "игр" part needs a non-letter on its left only, so "новая игра" and "игры" match
 * and so does any longer word starting with "игра". The English parts and KEEP have no boundaries
 * and match as substrings anywhere.
 */
private val GAME = Regex("game|(?<!\\p{L})игр[аы]|симулятор|simulator")

/**
 * Entries are escaped so their dots are literal, and the result is anchored at the start of the
 * id.
 */
private val PKG: Regex = run {
    // Order in this list does not matter, because the trailing (\.|$) makes the regex backtrack to
    // another alternative when a shorter prefix stops inside a segment.
    val p = listOf(
        "ru.yandex", "com.yandex", "ru.kinopoisk", "ru.foodfox",
        "ru.vk", "com.vk", "com.vkontakte", "com.uma.musicvk", "ru.ok", "ru.oneme", "ru.mail",
        "ru.dublgis", "ru.zen", "ru.rambler", "ru.rutube",
        "com.octopod.russianpost", "com.logistic.sdek",
        "com.gismeteo", "ru.gismeteo",
        "ru.hh", "ru.rostel", "ru.gosuslugi", "ru.mos", "ru.fns", "ru.nspk",
        "ru.sberbankmobile", "ru.sberbank", "ru.sber", "ru.alfabank", "ru.vtb24", "ru.vtb",
        "ru.gazprombank", "ru.tinkoff", "com.idamob.tinkoff", "com.openbank",
        "logo.com.mbanking", "ru.psbank", "ru.rshb", "ru.raiffeisennews", "ru.sovcomcard", "ru.ozon",
        "ru.bspb", "com.wildberries", "com.avito", "ru.goods.marketplace",
        "ru.sbcs.store", "ru.instamart", "ru.cian", "ru.domclick",
        "ru.tander.magnit", "ru.dixy", "ru.azbukavkusa", "ru.pyaterochka",
        "ru.perekrestok", "ru.vkusvill", "com.apegroup.mcdonaldsrussia", "ru.burgerking",
        "com.edadeal", "ru.detmir", "com.icemobile.lenta", "ru.dodopizza",
        "ru.beeline", "ru.megafon", "ru.tele2", "ru.mts", "ru.rt",
        "ru.rzd", "ru.tutu", "ru.auto", "ru.aeroflot", "com.taxsee", "ru.belkacar",
        "ru.ivi", "ru.more.play", "ru.rbc", "ru.lenta", "ru.tass",
        "ru.yoo", "ru.tankerapp", "ru.sberdevices", "com.deliveryclub", "ru.deliveryclub",
        "com.kaspersky", "com.drweb", "com.trueconf", "com.evotor", "com.skbkontur",
    )
    // After a prefix, the id must end or have a dot next. "ru.hh" therefore matches "ru.hh" and
    // "ru.hh.android" but not "ru.hhx".
    Regex("^(" + p.joinToString("|") { Regex.escape(it) } + ")(\\.|$)")
}

// Packages that are always treated as Russian.
private val SURE = setOf(
    "ru.pyaterochka.app.browser",
    "com.kazanexpress.ke_app",
)

/**
 * Unlike PKG, these entries are raw regex fragments. A literal dot is written \\., and a bare "."
 * as in "муз.?тв" stands for any single character. Entries are lowercase and use "е" for "ё"
 * because labels reach this pattern only after tidy.
 */
private val NAME: Regex = run {
    // Tokens may contain spaces and punctuation, which are checked only at the outer edges. For
    // example, "т-банк" matches "\\p{L}*банк" because "-" is neither a letter nor a digit, and
    // "сбербанк онлайн" matches "сбер\\p{L}*" up to the space.
    val t = listOf(
        "сбер\\p{L}*", "\\p{L}*банк", "банк \\p{L}+", "втб", "финуслуги", "мосбиржа", "московская биржа",
        "мой налог", "налоги фл", "банк россии", "госуслуги", "госключ", "моя москва", "госуслуги москвы",
        "гис жкх", "госуслуги\\.дом", "госуслуги (авто|биометрия)", "мвд", "мчс", "фнс", "выборы",
        "россети", "росатом", "ростех", "роскачество", "инспектор рф", "госслужба", "твой ход",
        "молодежь россии", "движение первых", "объясняем\\.?рф", "глонасс", "рувики", "лизаалерт",
        "добро\\.рф", "честный ?знак", "росагролизинг",
        "россия ?. ?страна возможностей", "народный фронт", "российское общество знание",
        "федеральное казначейство", "гостелемед", "мтс", "yota", "ю ?money", "yoomoney", "интернетометр",
        "я\\.\\p{L}+", "облако mail", "vk", "qvk", "билайн", "beeline", "beegpt", "мегафон", "megafon",
        "мой мтс", "ростелеком", "теле2", "tele2", "мой t2", "мой т2", "дом\\.ru", "вконтакте",
        "одноклассники", "rustore", "mail\\.ru", "рамблер", "дзен", "2гис", "2gis", "gismeteo",
        "гисметео", "яндекс", "yandex", "кинопоиск", "почта россии", "hh\\.ru", "дневник\\.ру", "сдэк",
        "cdek", "достависта", "topdelivery", "цезарь сателлит", "express lite", "труконф", "trueconf",
        "касперск\\p{L}*", "kaspersky", "dr\\.web", "эвотор", "тензор", "сбис", "сбер ?мобайл",
        "т-мобайл", "t-mobile россия", "втб мобайл", "next mobile", "мотив", "мтс \\p{L}+", "kion \\p{L}+",
        "ticketland", "hh", "контур\\.\\p{L}+", "hrlink", "rutube", "vk (видео|музыка|клипы|play|мессенджер|звонки|почта)",
        "okko", "иви", "yappy", "радиоплеер", "первый канал", "пятый канал", "муз.?тв", "рен тв", "матч тв",
        "вместе рф", "витрина тв", "дума тв", "соловьев live", "sport24", "кхл",
        "попкорн\\.билайн", "вгтрк", "смотрим: \\p{L}+", "ozon", "wildberries", "мегамаркет", "самокат: \\p{L}+", "купер", "avito",
        "авито", "циан", "домклик", "дикси", "азбука вкуса", "пятерочка", "перекресток", "вкусвилл",
        "чижик", "вкусно ?.? ?и точка", "бургер кинг", "едадил", "детский мир", "чиббис", "деливери",
        "rostic.?s", "ростикс", "burger king", "мой spar", "яндекс еда", "моя виктория", "красный яр", "ашан",
        "петрович", "додо пицца", "много лосося", "почтамаркет", "магнит (маркет|косметик|аптека|доставка)", "(магнит|лента|окей|победа): .+",
        "слата", "впрок\\.?(ру)?", "vprok(\\.ru)?", "food\\.ru", "фуд\\.ру", "5post", "x5 (клуб|id|paket|пакет)",
        "аптека\\.ру", "apteka\\.ru", "metro cash.*", "ржд", "туту", "auto\\.ru", "авто\\.ру",
        "аэрофлот", "nordwind", "s7 airlines",
        "ситидрайв", "starline", "деловые линии", "гранд сервис экспресс",
        "делимобиль", "belkacar", "аэроэкспресс", "cars7", "bibi.?car", "белкакар", "юрент", "urent",
        "такси максим", "максим: .+", "отелло", "авиакомпания победа",
        "росатом сеть зарядных станций", "лукойл", "роснефть", "татнефть", "газпромнефть", "азс \\p{L}+",
        "lenta\\.ru", "лента\\.ру", "газета\\.ру", "коммерсантъ?", "комсомольская правда", "рбк", "риа новости",
        "тасс", "известия", "парламентская газета", "российская газета", "московский комсомолец",
        "медиахолдинг вгтрк", "ведомости", "аргументы и факты", "медси", "мать и дитя", "элта", "сателлит online",
        "диа.?нянь", "yuwell", "poctech", "ican (health|reach)", "syai",
        "freestyle libre\\p{L}*", "glutec", "lumiflex", "lumipod", "hematonix", "mq cgm", "medtrum",
        "anytime follow", "follow anytime", "inme", "iomt\\.istok", "easy(patch|touch|follow|sense)", "sinocare",
    )
    // Each token matches only when not surrounded by letters or digits.
    Regex(t.joinToString("|", prefix = "(?<![\\p{L}\\p{N}])(", postfix = ")(?![\\p{L}\\p{N}])"))
}

/**
 * Labels that count only when they are the whole tidied label.
 */
private val WHOLE = setOf(
    "мир", "mir pay", "авто", "заправки",
    "умный дом", "premier", "рсхб", "rshb",
    "т2", "t2", "мтс", "лента",
    "магнит", "победа", "спас", "стс", "нтв", "тнт", "тв3", "твц", "отр",
    "звезда", "домашний", "пятница", "пятница!",
    "wink", "kion", "самокат", "спар", "spar",
    "окей", "о'кей", "metro", "кп", "мк", "аиф",
    "псб", "отп", "пос", "знание", "локатор",
    "пандора", "1с", "контур", "норникель",
    "ситроникс", "т-банк", "t-банк", "м-лайн",
    "ivi", "максим", "смотрим", "360", "360°", "rt",
    "rt на русском", "строки", "skai",
    "anytime",
)

/**
 * Foreign vendor packages, never treated as Russian.
 */
private val FOREIGN = Regex("^(com\\.(wbd|hbo|google|android|samsung|sec|microsoft|netflix|pandora|facebook|instagram|whatsapp|discord|spotify))\\.")

/**
 * Returns the form compared against WHOLE and NAME: composed, lowercased, with "ё" folded to "е",
 * with format characters removed, with whitespace collapsed, without quotes, and trimmed.
 */
private fun tidy(s: String): String {
    // NFC runs first so that a decomposed "е" plus combining diaeresis becomes "ё" and is then
    // folded like a precomposed one.
    var t = Normalizer.normalize(s, Normalizer.Form.NFC).lowercase().replace('ё', 'е')
    // Format controls like ZERO WIDTH JOINER, word joiner, and bidi marks break word matching.
    t = t.replace(Regex("\\p{Cf}"), "")
    // Java's \s does not include the no-break space, so U+00A0 is listed explicitly. Guillemets
    // and double quotes are removed but apostrophes are kept, so "  «О'кей» " becomes "о'кей",
    // which is in WHOLE.
    return t.replace(Regex("[\\s\\u00A0]+"), " ").replace(Regex("[«»\"]"), "").trim()
}

fun isRussianApp(pkg: String, name: String, game: Boolean = false): Boolean {
    // The id is not tidied, so SURE and PKG compare against the raw id, only lowercased.
    val id = pkg.lowercase()
    val lab = tidy(name)
    // SURE is checked before the vetoes because "ru.pyaterochka.app.browser" contains "browser",
    // which KEEP would otherwise reject.
    if (SURE.contains(id)) return true
    // When tokens is false, the result is false whatever PKG or NAME would say. Otherwise, for
    // example, id "com.example.app" with label "ВТБ Онлайн" is true through the NAME token "втб".
    // "Лента" alone matches WHOLE, but "Лента новостей" matches neither WHOLE nor NAME.
    val tokens = !game && !GAME.containsMatchIn(id) && !GAME.containsMatchIn(lab)
    return tokens && !(KEEP.containsMatchIn(id) || KEEP.containsMatchIn(lab) || FOREIGN.containsMatchIn(id)) &&
        (PKG.containsMatchIn(id) || WHOLE.contains(lab) || NAME.containsMatchIn(lab))
}
