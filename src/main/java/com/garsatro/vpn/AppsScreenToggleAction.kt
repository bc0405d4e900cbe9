/*
 * Flips one package in the picked selection: on removes item.pkg, off adds it, and appsScreenSave
 * receives the result.
 */
package com.garsatro.vpn

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class AppsScreenToggleAction(
    private val on: Boolean,
    private val item: AppItem,
    private val picked: MutableState<Set<String>>,
    private val ctx: Context,
    private val mode: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        appsScreenSave(ctx, picked, mode, if (on) picked.value - item.pkg else picked.value + item.pkg)
    }
}
