/*
 * Packages a call to promoScreenLambda as a function object that stores nine values at
 * construction.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PromoScreenLambda(
    private val sub: Sub?,
    private val scope: CoroutineScope,
    private val firstState: MutableState<Boolean>,
    private val secondState: MutableState<String?>,
    private val thirdState: MutableState<Boolean>,
    private val model: AppModel,
    private val fourthState: MutableState<String>,
    private val fifthState: MutableState<Offer?>,
    private val sixthState: MutableState<List<PromoUse>>,
) : () -> Any? {
    /**
     * Passes the stored values unchanged, in constructor order, and returns whatever
     * promoScreenLambda returns.
     */
    override fun invoke(): Any? {
        return promoScreenLambda(
            sub,
            scope,
            firstState,
            secondState,
            thirdState,
            model,
            fourthState,
            fifthState,
            sixthState
        )
    }
}
