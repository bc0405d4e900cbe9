/*
 * Orders app items by name, ignoring case by lowercasing with the root locale.
 */
package com.garsatro.vpn

import java.util.Locale

internal class AppItemNameComparator : Comparator<AppItem> {
    override fun compare(a: AppItem, b: AppItem): Int = compareValues(
        a.name.lowercase(Locale.ROOT),
        b.name.lowercase(Locale.ROOT),
    )
}
