/*
 * Ends a stop only while its turn is still current. It updates the status, calls Ping.soon and
 * removes the foreground notification before stopSelfResult.
 */
package com.garsatro.vpn

import android.app.Service

/** Finishes a stop only while it still holds the turn; a newer start or stop that took
 *  the turn in the meantime leaves the service alone. */
internal fun stopVpnIfCurrent(service: XrayVpnService, expectedTurn: Int) {
    if (service.turn.get() != expectedTurn) return
    // Only ON is changed to OFF; any other state is kept as it is.
    if (VpnStatus.state.value == VpnState.ON) VpnStatus.state.value = VpnState.OFF
    Ping.soon(service.applicationContext, true)
    service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
    // only stops if no newer start request has arrived since lastId
    service.stopSelfResult(service.lastId)
}
