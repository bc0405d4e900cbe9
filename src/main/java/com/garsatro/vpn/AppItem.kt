/*
 * Holds a device app and computes its ru flag once, at construction.
 */
package com.garsatro.vpn

/** Приложение на устройстве; ru — считается ли оно российским. */
class AppItem(val pkg: String, val name: String, game: Boolean = false) {
    val ru = isRussianApp(pkg, name, game)
}
