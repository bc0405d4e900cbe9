/*
 * Provides the save button for renaming a device. A click clears the rename target, then starts a
 * coroutine that sends the typed name to the server and reloads the list. The server call and the
 * follow-up run in separate try blocks, so a failed rename skips the message and the reload.
 */
package com.garsatro.vpn

import android.content.Context

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun RenameButton(
    scope: CoroutineScope,
    model: AppModel,
    sub: Sub?,
    device: Device,
    nameState: MutableState<String>,
    context: Context,
    renameState: MutableState<Device?>,
    busyState: MutableState<Boolean>,
    errState: MutableState<String?>,
    myHwid: String,
) {
    // The remembered lambda is keyed only on these values, so a new renameState, busyState,
    // errState or myHwid instance is not captured until one of the keys changes.
    val onClick: () -> Unit = remember(scope, model, sub, device, nameState, context) {
        {
            // Clearing renameState first dismisses the editor at once, before the server replies.
            renameState.value = null
            scope.launch {
                renameDeviceAndReload(model, sub, device, nameState, scope, context, busyState, errState, myHwid)
            }
        }
    }
    TextButton(onClick = onClick, content = {
        Text("Сохранить")
    })
}

/** Saves the entered name (a blank name resets it) and reloads the list; failures become the error text. */
private suspend fun renameDeviceAndReload(
    model: AppModel,
    sub: Sub?,
    device: Device,
    nameState: MutableState<String>,
    scope: CoroutineScope,
    context: Context,
    busyState: MutableState<Boolean>,
    errState: MutableState<String?>,
    myHwid: String,
) {
    try {
        // A null sub throws here and becomes the error text, and nameState is read at the moment
        // of the call.
        model.cab.renameDevice(sub!!.id, device.hwid, nameState.value)
    } catch (e: Exception) {
        errState.value = e.human
        return
    }
    try {
        // nameState is read again here, so a blank value such as "  " produces the reset message.
        model.say(if (nameState.value.isBlank()) "Название сброшено" else "Название сохранено")
        loadDevices(sub, scope, model, context, busyState, errState, myHwid)
    } catch (e: Exception) {
        errState.value = e.human
    }
}
