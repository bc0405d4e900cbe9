/*
 * Immutable provider record with field-wise equality and copy.
 */
package com.garsatro.vpn

data class Provider(
    val id: String,
    val linked: Boolean,
    val who: String,
    val forgets: String
)
