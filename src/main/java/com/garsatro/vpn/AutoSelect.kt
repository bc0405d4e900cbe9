/*
 * Holds a case-insensitive pattern matching авто and выбор with at most one character between
 * them.
 */
package com.garsatro.vpn

import kotlin.text.Regex
import kotlin.text.RegexOption

val AUTO = Regex("авто.?выбор", RegexOption.IGNORE_CASE)
