/*
 * Orders devices so that one entry's hwid match decides which of the two sorts first.
 */
package com.garsatro.vpn

/** Sorts this phone's own device first. */
class HwidFirstComparator(private val myHwid: String) : Comparator<Device> {
    /**
     * Arguments are swapped: if only o1 matches, compareValues(false, true) is negative, so o1
     * sorts first.
     */
    override fun compare(o1: Device, o2: Device): Int =
        compareValues(o2.hwid == myHwid, o1.hwid == myHwid)
}
