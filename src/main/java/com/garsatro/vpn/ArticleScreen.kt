/*
 * One news article (model.newsSlug): its picture, title, category and date, and the text as HTML.
 * The list's copy shows at once while the full article loads.
 */
package com.garsatro.vpn

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight

@Composable
fun ArticleScreen(model: AppModel) {
    val slug = model.newsSlug
    val article = remember { mutableStateOf(model.newsCache?.firstOrNull { it.slug == slug }) }
    val err = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(slug) {
        try { article.value = model.cab.article(slug) } catch (e: Exception) { err.value = e.human }
    }
    Page(model, "Новости") {
        val n = article.value
        if (n == null) { if (err.value == null) Spinner() }
        else {
            if (n.image.isNotEmpty()) NetImage(n.image)
            Text(n.title, style = display(22))
            Text(listOf(n.category, n.date).filter { it.isNotEmpty() }.joinToString(" · "),
                style = body(12, FontWeight.Medium, C.muted))
            HtmlText(n.content.ifEmpty { n.excerpt })
        }
        ErrorBox(err.value)
    }
}
