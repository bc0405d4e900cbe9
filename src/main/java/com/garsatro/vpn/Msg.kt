/*
 * Holds one message as an immutable value with generated equality and copy().
 */
package com.garsatro.vpn

data class Msg(
    val id: String,
    val title: String,
    val text: String,
    val open: String,
    val arg: Long,
    val url: String,
    val at: Long,
    val read: Boolean,
    val local: Boolean,
)
