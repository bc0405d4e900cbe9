/*
 * Stand-in for the TUN device: Robolectric's VpnService.Builder.establish() gives none, so the
 * service gets one end of a pipe as its device, which is all the stand-in core reads of it. The
 * builder's text forms of addresses go through Android's own parser, which the JVM lacks; here
 * they take the InetAddress forms. An app named for split tunnelling is looked up through the
 * app's package manager, as the system service the builder asks is absent here.
 */
package com.garsatro.vpn

import android.content.Context
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowTun {
    @RealObject private lateinit var b: VpnService.Builder

    @Implementation
    protected fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0]

    @Implementation
    protected fun addAddress(a: String, prefix: Int): VpnService.Builder = b.addAddress(InetAddress.getByName(a), prefix)

    @Implementation
    protected fun addRoute(a: String, prefix: Int): VpnService.Builder = b.addRoute(InetAddress.getByName(a), prefix)

    @Implementation
    protected fun addDnsServer(a: String): VpnService.Builder = b.addDnsServer(InetAddress.getByName(a))

    @Implementation
    protected fun verifyApp(pkg: String) {
        ApplicationProvider.getApplicationContext<Context>().packageManager.getApplicationInfo(pkg, 0)
    }
}
