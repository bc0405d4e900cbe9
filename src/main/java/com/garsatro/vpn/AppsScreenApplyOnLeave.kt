/*
 * Calls appsScreenApply when this composable leaves composition; the Unit key means the effect
 * never restarts before then.
 */
package com.garsatro.vpn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

@Composable
internal fun AppsScreenApplyOnLeave(applied: androidx.compose.runtime.MutableState<Boolean>, m: AppModel, ctx: android.content.Context) {
    DisposableEffect(Unit) {
        onDispose {
            applied.appsScreenApply(m, ctx)
        }
    }
}
