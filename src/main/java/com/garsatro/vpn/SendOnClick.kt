/*
 * Packages a sendOnClick call as a no-argument function object, holding the form state, scope and
 * model for use as a click handler.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

class SendOnClick(
    val text: MutableState<String>,
    val files: SnapshotStateList<Attach>,
    val scope: CoroutineScope,
    val cat: MutableState<String?>,
    val title: MutableState<String>,
    val showNew: MutableState<Boolean>,
    val needHuman: MutableState<Boolean>,
    val model: AppModel,
    val chat: SnapshotStateList<Pair<String, String>>,
    val tickets: MutableState<List<Ticket>?>,
    val err: MutableState<String?>,
    val sending: MutableState<Boolean>,
) : () -> kotlin.Unit {
    /**
     * Every invoke reuses the captured holders, so the text is read at tap time.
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
            model,
            chat,
            tickets,
            err,
            sending
        )
    }
}
