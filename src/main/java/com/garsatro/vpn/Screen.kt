/*
 * Enum of app screens, where ordinal follows declaration order, so inserting an entry shifts the
 * ordinals after it.
 */
package com.garsatro.vpn

/** Экраны приложения. */
enum class Screen { LOGIN, VPN, SERVERS, CABINET, TOPUP, DEVICES, RENEW, HISTORY, PROMO, KEY,
                     SUPPORT, TICKET, BUY, GIFT, FRIENDS,
                     LOYALTY, SECURITY, NEWS, ARTICLE, INBOX, HELP, DIAG, SETTINGS, APPS, YEAR,
                     SETUP }
