/*
 * Loads an app's icon for produceState, unless the state already holds one. PackageManager is read
 * on the IO dispatcher and the icon is scaled to 96x96. Any failure gives null. Only successful
 * icons are put into ICONS.
 */
package com.garsatro.vpn

import android.content.Context
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<ImageBitmap?>.loadAppIcon(ctx: Context, item: AppItem) {
    if (value != null) return
    val img = withContext(Dispatchers.IO) {
        runCatching { ctx.packageManager.getApplicationIcon(item.pkg).toBitmap(96, 96).asImageBitmap() }.getOrNull()
    }
    if (img != null) ICONS[item.pkg] = img
    value = img
}
