/*
 * Defines GUEST, an immutable set of four names shared across the module.
 */
package com.garsatro.vpn

internal val GUEST = setOf("update", "vpn", "servers", "support")
