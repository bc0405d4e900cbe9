/*
 * Builds a coroutine body that switches on the trial through model.cab and reports the outcome
 * through model.say.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun trialAction(model: AppModel, busy: MutableState<Boolean>): suspend CoroutineScope.() -> Unit {
    //  Включает пробный период; busy снимается в любом случае.
    return {
        try {
            model.cab.trial()
            model.say("Пробный период включён")
            model.refresh(true)
        } catch (e: Exception) {
            model.say(e.human)
        } finally {
            busy.value = false
        }
    }
}
