/*
 * Packages a sendOnClick call as a no-argument function object, holding the text, form state,
 * scope and model for use as a click handler.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

class SendOnClick(
    val text: String,
    val files: SnapshotStateList<*>,
    val scope: CoroutineScope,
    val cat: MutableState<*>,
    val title: MutableState<*>,
    val showNew: MutableState<*>,
    val needHuman: MutableState<*>,
    val model: AppModel
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    /**
     * Every invoke reuses the captured values, so text is fixed when the object is built, not read
     * at tap time.
     */
    override fun invoke(): kotlin.Unit {
        return sendOnClick(
            text,
            files,
            scope,
            cat,
            title,
            showNew,
            needHuman,
            model
        )
    }
}
