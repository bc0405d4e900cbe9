/*
 * News: the announcements list (kept in model.newsCache for the next visit), each card with its
 * picture, category, date, title and excerpt; a tap opens the article (model.newsSlug). NetImage
 * draws a news picture fetched by netImageBitmap off the main thread, and nothing when it fails.
 */
package com.garsatro.vpn

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Draws whatever is already in the cache at once, then swaps in the server's list when the request
 * returns, so a repeat visit shows the old cards rather than a spinner while loading.
 */
@Composable
fun NewsScreen(model: AppModel) {
    // Null here means no list has been received yet; an empty list is a real answer and is shown
    // as "no news yet".
    val list = remember { mutableStateOf(model.newsCache) }
    val err = remember { mutableStateOf<String?>(null) }
    // The Unit key runs the fetch once while the screen stays composed; leaving the screen and
    // coming back runs it again.
    LaunchedEffect(Unit) {
        try {
            // The cache is written only after a successful fetch, so a failed request never wipes
            // the last good list.
            val fresh = model.cab.newsList()
            list.value = fresh
            model.newsCache = fresh
        } catch (e: Exception) {
            // Only the error text changes: with a cached list the old cards stay and the error
            // appears beneath them.
            err.value = e.human
        }
    }
    Page(model, "Новости") {
        val l = list.value
        // The three cases: a null list with no error shows the spinner; a null list with an error
        // shows only the ErrorBox below; an empty list shows the info box.
        if (l == null) { if (err.value == null) Spinner() }
        else if (l.isEmpty()) InfoBox("Новостей пока нет")
        else for (n in l) Column(
            Modifier.fillMaxWidth().glass(20.dp).clickable { model.newsSlug = n.slug; model.go(Screen.ARTICLE) }.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // An empty image string skips NetImage entirely, so no request is made and the card
            // simply starts with its category row.
            if (n.image.isNotEmpty()) NetImage(n.image)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (n.category.isNotEmpty()) Tag(n.category, C.cyan)
                Text(n.date, style = body(12, FontWeight.Medium, C.muted))
            }
            Text(n.title, style = body(16, FontWeight.ExtraBold))
            // The excerpt is cut to three lines so long announcements keep the cards a similar
            // height.
            if (n.excerpt.isNotEmpty()) Text(n.excerpt, maxLines = 3, style = body(13, FontWeight.Medium, C.text2))
        }
        // Placed after the cards, so a refresh error is read under the cached list, not instead of
        // it.
        ErrorBox(err.value)
    }
}

@Composable
fun NetImage(url: String) {
    // The state starts as null and the url is its key, so a different url starts a new fetch; the
    // result of netImageBitmap, bitmap or null, becomes the value.
    val img by produceState<ImageBitmap?>(null, url) { value = withContext(Dispatchers.IO) { netImageBitmap(url) } }
    // While the value is null nothing is composed, so the card takes no space for the picture;
    // FillWidth scales it to the card width with its own height, and the null description marks it
    // as decorative.
    img?.let { Image(it, null, Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)), contentScale = ContentScale.FillWidth) }
}
