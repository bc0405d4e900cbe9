/*
 * Draws one cyan Tag per tier discount, in order, inside a flow row.
 */
package com.garsatro.vpn

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.LoyaltyDiscountTags(tier: Tier) {
    tier.discounts.forEach { Tag(it, C.cyan) }
}
