/*
 * Asks the server to check a payment, reloads the account and ends the payment wait once the
 * balance has grown.
 */
package com.garsatro.vpn

/** Проверяет платёж и обновляет баланс; при пополнении снимает ожидание оплаты. */
internal suspend fun AppModel.checkPaymentNow(methodId: String?, before: Long) {
    if (methodId != null) {
        // A failed check is ignored because the balance comparison below still decides the
        // outcome.
        runCatching { cab.checkPayment(methodId) }
    }
    // If the account cannot be loaded, no state changes.
    val account = runCatching { cab.me() }.getOrNull() ?: return
    me = account
    // Both balances are in kopecks: a balance of 10000 before and 15000 now reports a top-up of
    // 5000, formatted by rub.
    if (payWaiting && account.balanceKop > before) {
        payJob?.cancel()
        payWaiting = false
        Events.paying = false
        payPaidText = "Баланс пополнен на ${rub(account.balanceKop - before)}"
        say(payPaidText!!)
        refresh()
    }
}
