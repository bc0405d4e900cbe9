/*
 * Content-type function for items that need no content type: it always returns null.
 */
package com.garsatro.vpn

object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
