/*
 * An immutable news item record whose content defaults to empty when omitted.
 */
package com.garsatro.vpn

data class News(
    val slug: String,
    val title: String,
    val excerpt: String,
    val category: String,
    val date: String,
    val image: String,
    val content: String = "",
)
