/*
 * Stand-in for the cabinet backend, which can't be had here: the in-memory state behind the
 * stand-in server (accounts, sessions and tokens, one-time codes, subscriptions and their devices,
 * payments, gifts, promo codes, tickets, phones of the app channel) and the catalogue it sells and
 * shows (tariffs, VPN servers, news, FAQ, legal documents). Every answer of the server is computed
 * from this state and from what the request sent.
 *
 * Billing is a plain stand-in: a payment is created unpaid and nothing in the stand-in ever pays
 * it. A test may play the payment provider by setting `paid = true` on a Payment
 * (`server.store.payments.values.last().paid = true`); the balance is the sum of paid top-ups
 * minus the charges, so it grows at once. Likewise a test may play the support operator through
 * supportReply.
 */
package cabinet

import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

private val rnd = SecureRandom()
fun newToken(n: Int = 24): String = (1..n).map { "abcdefghijkmnpqrstuvwxyz23456789"[rnd.nextInt(32)] }.joinToString("")
fun newCode(): String = (100000 + rnd.nextInt(900000)).toString()
fun hash(b: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
fun hash(s: String): String = hash(s.toByteArray())

class Account(val id: Long, var email: String?) {
    var passwordHash: String? = null
    var emailVerified = false
    var firstName: String? = null
    var username: String? = null
    var telegramId: Long? = null
    val created: Instant = Instant.now()
    var trialUsed = false
    var referrer: Long? = null
    val referralCode = "REF" + id.toString(36).uppercase() + newToken(4).uppercase()
    // вход по коду
    var twofa = false
    var channels = listOf("email")
    var notifyMail = false
    var notifyTg = false
    // провайдер → id пользователя у провайдера; откуда взята почта
    val providers = LinkedHashMap<String, String>()
    var emailFrom: String? = null
    var discount: Discount? = null
    val phones = LinkedHashMap<String, Phone>()
    var failedLogins = mutableListOf<Instant>()
}

class Session(val id: String, val account: Account, val how: String, val device: String, val ip: String) {
    val at: Instant = Instant.now()
    var ended: Instant? = null
    var refresh: String = newToken(40)
}

class Token(val value: String, val session: Session, val until: Instant)

/** A code sent for one purpose (2FA login, 2FA change, secure action, e-mail change). */
class Code(val account: Account, val purpose: String, val code: String, val extra: String? = null) {
    val until: Instant = Instant.now().plus(10, ChronoUnit.MINUTES)
    var tries = 0
}

class Tariff(val id: Int, val name: String, val description: String, val baseDevices: Int, val maxDevices: Int,
             val devicePriceKop: Long, val trafficGb: Int, val prices: Map<Int, Long>, val lte: Boolean,
             val forSale: Boolean = true, val highlighted: Boolean = false)

class Device(val hwid: String, val platform: String, val model: String) {
    val created: Instant = Instant.now()
    var name: String? = null
}

class Sub(val id: Long, val owner: Account, var tariff: Tariff, var end: Instant, var devices: Int, val trial: Boolean) {
    var autopay = false
    var autopayDays = 3
    var link = newToken(32)
    var uuid: String = UUID.randomUUID().toString()
    val hwids = LinkedHashMap<String, Device>()
    val active get() = end.isAfter(Instant.now())
    /** The subscription link the app fetches its servers from. */
    val url get() = "$SITE/sub/$link"

    /** Adds [days] to the end, counted from now when it has passed. */
    fun extend(days: Int) { end = (if (active) end else Instant.now()).plus(days.toLong(), ChronoUnit.DAYS) }
}

class Payment(val id: Long, val account: Account, val method: String, val amount: Long, val kind: String) {
    val created: Instant = Instant.now()
    /** Set by the payment provider only; here that is a test, never the stand-in. */
    @Volatile var paid = false
}

class Charge(val account: Account, val amount: Long, val type: String, val description: String) {
    val at: Instant = Instant.now()
}

class Gift(val code: String, val buyer: Account, val tariff: Tariff, val days: Int, val payment: Payment?,
           val recipientType: String?, val recipientValue: String?, val message: String?) {
    val created: Instant = Instant.now()
    var activatedBy: Account? = null
    val status get() = when {
        activatedBy != null -> "activated"
        payment == null || payment.paid -> "paid"
        else -> "pending"
    }
}

class Promo(val code: String, val kind: String, val percent: Int = 0, val days: Int = 0, val periods: List<Int>? = null,
            val from: Instant? = null, val until: Instant? = null, val enabled: Boolean = true, val maxUses: Int = 1000) {
    val usedBy = mutableListOf<Long>()
}

class PromoUse(val account: Account, val promo: Promo) { val at: Instant = Instant.now() }

class Discount(val percent: Int, val code: String, val periods: List<Int>?, val until: Instant) { var used = false }

class TicketMessage(val id: Long, val text: String, val admin: Boolean, val media: JSONArray?) { val at: Instant = Instant.now() }

class Ticket(val id: Long, val account: Account, val title: String) {
    val created: Instant = Instant.now()
    var updated: Instant = created
    var status = "open"
    val messages = mutableListOf<TicketMessage>()
}

class Quote(val id: String, val account: Account, val tariff: Tariff, val days: Int, val devices: Int, val total: Long) {
    val until: Instant = Instant.now().plus(10, ChronoUnit.MINUTES)
}

class Challenge(val id: String, val account: Account, val device: String, val ip: String) {
    val until: Instant = Instant.now().plus(10, ChronoUnit.MINUTES)
    var code: String = newCode()
    var tries = 0
}

class Deeplink(val token: String) {
    val until: Instant = Instant.now().plus(5, ChronoUnit.MINUTES)
    var account: Account? = null
    var taken = false
}

class OauthState(val state: String, val provider: String, val linkFor: Account?) {
    val until: Instant = Instant.now().plus(10, ChronoUnit.MINUTES)
    var code: String? = null
    var identity: String? = null
}

/** A phone of the app channel: it polls for login codes meant for its account. */
class Phone(val id: String, var name: String) {
    val codes = mutableListOf<JSONObject>()
    var test = false
}

class Installation(val id: String) {
    val got = mutableSetOf<String>()
}

class Article(val slug: String, val title: String, val excerpt: String, val category: String, val content: String, val published: Instant)

class Store {
    // Режим проверок: тест может укоротить жизнь токена доступа или «сломать» хост (502).
    @Volatile var accessTtlSeconds = 900L
    val brokenHosts: MutableSet<String> = java.util.Collections.synchronizedSet(mutableSetOf())

    val accounts = mutableListOf<Account>()
    val sessions = mutableListOf<Session>()
    val tokens = HashMap<String, Token>()
    val codes = mutableListOf<Code>()
    val challenges = HashMap<String, Challenge>()
    val deeplinks = HashMap<String, Deeplink>()
    val oauth = HashMap<String, OauthState>()
    val mailTokens = HashMap<String, Pair<String, Account>>()   // token → (verify|reset, account)
    val subs = mutableListOf<Sub>()
    val payments = LinkedHashMap<Long, Payment>()
    val charges = mutableListOf<Charge>()
    val operations = HashMap<String, JSONObject>()              // operation_id / checkout_id → answer
    val quotes = HashMap<String, Quote>()
    val gifts = mutableListOf<Gift>()
    val promoUses = mutableListOf<PromoUse>()
    val tickets = LinkedHashMap<Long, Ticket>()
    val media = HashMap<String, Pair<String, ByteArray>>()
    val installs = HashMap<String, Installation>()
    val mails = mutableListOf<String>()
    private var seq = 1000L
    fun next() = ++seq

    // === Каталог ===

    val trialTariff = Tariff(0, "Пробный", "Пробный период", 1, 1, 0, 10, emptyMap(), false, forSale = false)
    val tariffs = listOf(
        Tariff(1, "Стандарт", "Все обычные серверы, безлимитный трафик", 3, 10, 5000, 0,
            mapOf(30 to 19900L, 90 to 54900L, 180 to 99900L, 365 to 179900L), false, highlighted = true),
        Tariff(2, "Семейный", "Пять мест для всей семьи", 5, 10, 4000, 0,
            mapOf(30 to 34900L, 90 to 94900L, 365 to 329900L), false),
        Tariff(3, "LTE", "Обычные серверы и серверы для белых списков на мобильном интернете", 2, 6, 7000, 100,
            mapOf(30 to 29900L, 90 to 84900L), true),
    )
    val giftDays = listOf(30, 90, 365)
    val promos = listOf(
        Promo("SPRING", "discount", percent = 15, periods = listOf(30, 90)),
        Promo("PLUS7", "days", days = 7),
        Promo("OLD2020", "days", days = 30, until = Instant.parse("2021-01-01T00:00:00Z")),
        Promo("SOON", "days", days = 30, from = Instant.parse("2099-01-01T00:00:00Z")),
        Promo("OFF", "discount", percent = 50, enabled = false),
        Promo("ONCE", "days", days = 3, maxUses = 0),
    )
    /** Loyalty tiers: name, threshold in kopecks, discount by period. */
    val tiers = listOf(
        Triple("Новичок", 0L, emptyMap<Int, Int>()),
        Triple("Серебро", 100_000L, mapOf(90 to 5, 365 to 5)),
        Triple("Золото", 500_000L, mapOf(30 to 5, 90 to 10, 365 to 10)),
    )
    val payMethods = JSONArray()
        .put(JSONObject().put("id", "card").put("name", "💳 Банковская карта").put("description", "Visa, Mastercard, МИР")
            .put("min_amount_kopeks", 10000).put("max_amount_kopeks", 10_000_000).put("is_available", true).put("options", JSONArray()))
        .put(JSONObject().put("id", "sbp").put("name", "⚡ СБП").put("description", "Система быстрых платежей")
            .put("min_amount_kopeks", 10000).put("max_amount_kopeks", 5_000_000).put("is_available", true)
            .put("options", JSONArray()
                .put(JSONObject().put("id", "sbp_qr").put("name", "QR-код").put("description", "Оплата по QR-коду"))
                .put(JSONObject().put("id", "sbp_link").put("name", "Ссылка на банк").put("description", "ссылка на банк"))))
        .put(JSONObject().put("id", "pal24").put("name", "Paypalych").put("description", "Карты иностранных банков")
            .put("min_amount_kopeks", 50000).put("max_amount_kopeks", 10_000_000).put("is_available", true)
            .put("options", JSONArray().put(JSONObject().put("id", "kz").put("name", "🇰🇿 Казахстан"))
                .put(JSONObject().put("id", "am").put("name", "🇦🇲 Армения"))))
        .put(JSONObject().put("id", "telegram_stars").put("name", "⭐ Звёзды Telegram")
            .put("min_amount_kopeks", 10000).put("max_amount_kopeks", 1_000_000).put("is_available", true).put("options", JSONArray()))
    val news = listOf(
        Article("new-servers-poland", "Новые серверы в Польше", "Добавили быстрые серверы в Варшаве.", "Серверы",
            "<p>Добавили серверы в Варшаве. Обновите подписку в приложении, и они появятся в списке.</p>",
            Instant.now().minus(2, ChronoUnit.DAYS)),
        Article("lte-whitelists", "Серверы для белых списков", "Как работают LTE-серверы на мобильном интернете.", "Советы",
            "<p>Серверы с пометкой LTE работают, когда мобильный оператор оставляет доступ только к белым спискам. На Wi-Fi они закрыты.</p>",
            Instant.now().minus(10, ChronoUnit.DAYS)),
        Article("spring-sale", "Весенняя скидка 15%", "Промокод SPRING на месяц и три месяца.", "Акции",
            "<p>Введите промокод <b>SPRING</b> в разделе «Промокоды», и скидка 15% применится к покупке на 1 или 3 месяца.</p>",
            Instant.now().minus(20, ChronoUnit.DAYS)),
    )
    val faq = listOf(
        Triple("Как подключить подписку на телефоне?", "<p>Войдите в аккаунт в приложении: подписка и серверы подтянутся сами. Можно и вставить ключ подписки на экране входа.</p>", 0),
        Triple("Сколько устройств можно подключить?", "<p>Столько, сколько мест в тарифе. Освободить место можно в разделе «Устройства», там же можно докупить места.</p>", 1),
        Triple("Как пополнить баланс?", "<p>В кабинете нажмите «Пополнить», выберите способ оплаты и сумму. Деньги придут на баланс после оплаты.</p>", 2),
        Triple("Не работает VPN", "<p>Обновите подписку и выберите другой сервер. Если не помогло, запустите проверку в приложении.</p>", 3),
        Triple("Как вернуть деньги?", "<p>Напишите в поддержку, указав почту аккаунта и дату оплаты.</p>", 4),
    )
    val legal = mapOf(
        "rules" to "<h2>Правила сервиса</h2><p>Сервис нельзя использовать для рассылки спама, атак и нарушения закона.</p>",
        "public-offer" to "<h2>Публичная оферта</h2><p>Оплачивая подписку, вы принимаете условия этой оферты.</p>",
        "privacy-policy" to "<h2>Политика конфиденциальности</h2><p>Мы храним только почту, платежи и технические данные подключений.</p>",
    )
    /** Documents that must be accepted to register, by key, with the path of their text. */
    val consent = listOf("public_offer" to "public-offer", "privacy_policy" to "privacy-policy")

    // === Вычисляемое ===

    fun account(email: String) = accounts.firstOrNull { it.email.equals(email, true) }

    /** What the account's paid top-ups brought in. */
    fun paid(a: Account): Long = payments.values.filter { it.account === a && it.kind == "topup" && it.paid }.sumOf { it.amount }

    fun balance(a: Account): Long = paid(a) - spent(a)

    fun spent(a: Account): Long = charges.filter { it.account === a }.sumOf { it.amount }

    fun tier(a: Account) = tiers.last { spent(a) >= it.second }

    fun subsOf(a: Account) = subs.filter { it.owner === a }

    /** The active discount of an account, if it still holds. */
    fun discount(a: Account): Discount? = a.discount?.takeIf { !it.used && it.until.isAfter(Instant.now()) }

    /** Discount in percent for a purchase of [days]: the promo discount if it fits, else the tier's. */
    fun percent(a: Account, days: Int): Int {
        val d = discount(a)
        if (d != null && (d.periods == null || days in d.periods)) return d.percent
        return tier(a).third[days] ?: 0
    }

    /** Full price of a tariff period with [devices] places, before discount. */
    fun fullPrice(t: Tariff, days: Int, devices: Int): Long? {
        val base = t.prices[days] ?: return null
        return base + extraCost(t, days, devices)
    }

    fun extraCost(t: Tariff, days: Int, devices: Int) =
        (devices - t.baseDevices).coerceAtLeast(0) * t.devicePriceKop * days / 30

    fun price(a: Account, t: Tariff, days: Int, devices: Int): Long? =
        fullPrice(t, days, devices)?.let { it - it * percent(a, days) / 100 }

    /** Takes money from the balance; 402 with the shortfall when it can't. */
    fun charge(a: Account, amount: Long, type: String, description: String) {
        val have = balance(a)
        if (have < amount) throw Fail(402, JSONObject().put("message", "Insufficient balance")
            .put("missing_kopeks", amount - have).put("missing_amount", amount - have)
            .put("balance_kopeks", have).put("required_kopeks", amount))
        charges.add(Charge(a, amount, type, description))
    }

    /** Marks the active discount used when it was applied to this purchase. */
    fun useDiscount(a: Account, days: Int) {
        val d = discount(a) ?: return
        if (d.periods == null || days in d.periods) d.used = true
    }

    /** Adds [days] to a subscription of the tariff, or opens a new one. */
    fun grant(a: Account, t: Tariff, days: Int, devices: Int): Sub {
        val s = subsOf(a).firstOrNull { it.tariff === t && !it.trial }
        if (s != null) {
            s.extend(days)
            s.devices = maxOf(s.devices, devices)
            return s
        }
        return Sub(next(), a, t, Instant.now().plus(days.toLong(), ChronoUnit.DAYS), devices, false).also { subs.add(it) }
    }

    /** Writes a mail (or a bot message) to the log: the stand-in of the mail service and the bot. */
    fun mail(to: String, subject: String, text: String) {
        val line = "${Instant.now()} MAIL to=$to subject=\"$subject\" $text"
        synchronized(mails) { mails.add(line) }
        println(line)
        val f = File(System.getProperty("cabinet.mail.log", "target/cabinet-mail.log"))
        f.absoluteFile.parentFile?.mkdirs()
        synchronized(Store::class.java) { f.appendText(line + "\n") }
    }

    /** The support operator's side: an answer in a ticket (for tests and manual runs). */
    fun supportReply(ticketId: Long, text: String) = synchronized(this) {
        val t = tickets[ticketId] ?: return@synchronized
        t.messages.add(TicketMessage(next(), text, true, null))
        t.status = "answered"; t.updated = Instant.now()
    }

    /** Makes a verified e-mail account (for tests and manual runs: register through the app otherwise). */
    fun addAccount(email: String, password: String): Account = synchronized(this) {
        Account(next(), email).also { it.passwordHash = hash(password); it.emailVerified = true; accounts.add(it) }
    }
}

/** An error answer: status and the "detail" the app reads (a string or an object). */
class Fail(val status: Int, val detail: Any) : Exception(detail.toString())
