/*
 * Opens a link (https, t.me, mailto) in whatever app the system picks; from a non-activity context
 * too, so it always starts a new task. With no app for the link nothing happens.
 */
package com.garsatro.vpn

import android.content.Context
import android.content.Intent
import android.net.Uri

fun openUrl(ctx: Context, url: String) {
    runCatching {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
