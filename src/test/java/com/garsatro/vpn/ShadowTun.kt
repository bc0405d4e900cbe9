/*
 * Stand-in for the TUN device: Robolectric's VpnService.Builder.establish() gives none, so the
 * service gets one end of a pipe as its device, which is all the stand-in core reads of it.
 */
package com.garsatro.vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(VpnService.Builder::class)
class ShadowTun {
    @Implementation
    protected fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0]
}
