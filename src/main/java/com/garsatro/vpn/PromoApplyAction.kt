/*
 * Packages a call to launchPromoApply as a function object that stores nine values at
 * construction.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PromoApplyAction(
    private val sub: Sub?,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val choose: MutableState<Boolean>,
    private val model: AppModel,
    private val code: MutableState<String>,
    private val offer: MutableState<Offer?>,
    private val used: MutableState<List<PromoUse>>,
) : () -> Any? {
    /**
     * Passes the stored values unchanged, in constructor order, and returns whatever
     * launchPromoApply returns.
     */
    override fun invoke(): Any? {
        return launchPromoApply(
            sub,
            scope,
            busy,
            err,
            choose,
            model,
            code,
            offer,
            used
        )
    }
}
