/*
 * Key function for items that need no key: it always returns null.
 */
package com.garsatro.vpn

object AppsScreenDefaultKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
