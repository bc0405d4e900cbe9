/*
 * Builds a suspend action that reloads the model and then suspends until renewing reads false.
 */
package com.garsatro.vpn

import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

internal fun refreshAndAwaitRenewal(model: AppModel): suspend () -> Unit {
    //  Перечитать всё и подождать, пока закончится продление (renewing станет false).
    return {
        model.refreshAll()
        // The current value is emitted first, so this returns at once if no renewal is running.
        snapshotFlow { model.renewing }.first(Negate())
    }
}
