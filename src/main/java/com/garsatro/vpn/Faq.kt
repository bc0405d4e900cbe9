/*
 * Simple question and answer pair holding two strings.
 */
package com.garsatro.vpn

data class Faq(val q: String, val a: String)
