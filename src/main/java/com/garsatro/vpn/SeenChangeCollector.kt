/*
 * Collects an integer flow and rebuilds the model's server state whenever an emitted value differs
 * from seen.
 */
package com.garsatro.vpn

import kotlinx.coroutines.flow.FlowCollector

internal class SeenChangeCollector(
    private val seen: Int,
    private val model: AppModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Equal values are ignored, so repeats of seen cause no work.
        if (value != seen) {
            model.servers.clear()
            model.offSubs = Guard.off(model.ctx)
            model.refresh(true)
        }
    }
}
