/*
 * Gift record with an active flag, a Russian status label and share text.
 */
package com.garsatro.vpn

data class Gift(
    val code: String, val link: String, val tariff: String,
    val days: Int, val devices: Int, val status: String,
    val created: String, val note: String
) {
    /**
     * Active needs a non-empty code and one of three statuses. For example, a "completed" gift is
     * not active.
     */
    fun getActive(): Boolean = code.isNotEmpty() && (status in listOf("paid", "pending_activation", "delivered"))
    /**
     * Several statuses share one label, and an unknown status is shown as is.
     */
    val statusText: String get() = when (status) {
        "pending" -> "Ждёт оплаты"
        "paid" -> "Доступен"
        "pending_activation" -> "Ожидает"
        "completed" -> "Активирован"
        "delivered" -> "Отправлен"
        "expired" -> "Истёк"
        "activated" -> "Активирован"
        "failed" -> "Ошибка"
        "claimed" -> "Активирован"
        "created" -> "Ждёт оплаты"
        else -> status
    }
    // Текст для пересылки подарка: тариф, срок, код и ссылка.
    val shareText: String get() {
        val t = tariff.ifEmpty { "VPN" }
        // Example: empty tariff, zero days and empty link give "Дарю вам VPN! Код: X".
        val per = if (days > 0) " на " + periodLabel(days) else ""
        val lnk = if (link.isNotEmpty()) "\n" + link else ""
        return "Дарю вам $t$per! Код: $code$lnk"
    }
}
