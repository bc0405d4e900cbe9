/*
 * Draws one cyan Tag per tier discount, in order, inside a flow row.
 */
package com.garsatro.vpn

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

@Composable
private fun FlowRowScope.LoyaltyDiscountTags(tier: Tier) {
    tier.discounts.forEach { Tag(it, C.cyan) }
}
