/*
 * Supplies the core's callbacks as no-ops: startup, shutdown and status messages all just return
 * zero.
 */
package com.garsatro.vpn

import libv2ray.CoreCallbackHandler

class TunnelCallbackHandler : CoreCallbackHandler {
    override fun startup(): Long = 0
    override fun shutdown(): Long = 0
    override fun onEmitStatus(code: Long, msg: String?): Long = 0
}
