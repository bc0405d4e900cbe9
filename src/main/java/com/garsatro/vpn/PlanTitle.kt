/*
 * Turns a tariff name from the cabinet into the title the app shows: the emoji or marks the bot
 * puts in front are dropped, the rest stays as sent.
 */
package com.garsatro.vpn

// Название тарифа без значков в начале; из одних значков — как пришло.
fun planTitle(name: String): String =
    name.replace(Regex("^[^\\p{L}\\p{N}]+"), "").trim().ifEmpty { name.trim() }
