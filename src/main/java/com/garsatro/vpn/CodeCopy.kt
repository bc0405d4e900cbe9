/*
 * Broadcast receiver that copies the intent's "code" extra with copySecret and shows a toast only
 * when the copy succeeded.
 */
package com.garsatro.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

class CodeCopy : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val code = intent.getStringExtra("code") ?: return
        runCatching { copySecret(ctx, code) }.onSuccess {
            Toast.makeText(ctx, "Код скопирован", Toast.LENGTH_SHORT).show()
        }
        // Runs even when the copy threw, but is skipped when the extra is missing.
        Codes.done(ctx)
    }
}
