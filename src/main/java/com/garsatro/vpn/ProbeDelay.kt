/*
 * Asks the active core to time a request, and turns exceptions and zero or negative readings into
 * the single value -1.
 */
package com.garsatro.vpn

import libv2ray.CoreController

/** RTT to a stable endpoint through the current tunnel, or -1 when no core is running
 *  or the probe fails. */
internal fun probeDelay(): Long {
    val core = XrayVpnService.active ?: return -1L
    return runCatching { core.measureDelay("https://www.gstatic.com/generate_204") }
        .getOrDefault(-1L)
        .takeIf { it > 0 } ?: -1L
}
