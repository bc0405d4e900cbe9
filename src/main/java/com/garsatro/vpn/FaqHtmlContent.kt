package com.garsatro.vpn

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** faqItem (html): inline HTML rendered as rich text. */
@Composable
fun ColumnScope.FaqHtmlContent(f: Faq) = HtmlText(f.a)
