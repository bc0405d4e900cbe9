/*
 * Checks that Servers.parse reads a subscription body of vless, trojan and ss links, given as
 * plain lines or as base64 in either alphabet. Each parsed entry has a name and an outbound JSON
 * object. The test looks into that object's protocol, settings and streamSettings.
 */
package com.garsatro.vpn

import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServersTest {
    /**
     * The ss user part is URL-safe base64 of method:password, so the '@' in the password appears
     * only after decoding, and the test expects it kept in the password. The http line is not a
     * server link, so only three entries are expected, and the vless fragment is percent-encoded
     * and must come out as the first expected name.
     */
    private val links = """
        vless://11111111-2222-3333-4444-555555555555@nl-1.example:8443?type=ws&security=tls&path=%2Fws#%D0%9D%D0%B8%D0%B4%D0%B5%D1%80%D0%BB%D0%B0%D0%BD%D0%B4%D1%8B
        trojan://secret@de-1.example:443#Germany
        ss://${Base64.encodeToString("aes-256-gcm:pass@word".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)}@fi-1.example:8388#Finland
        http://not-a-server.example/
    """.trimIndent()

    @Test
    fun parsesVlessTrojanAndSsLinksPlainOrBase64() {
        // standard base64 of these links holds a '/', which the URL-safe alphabet lacks
        for (body in listOf(links, Base64.encodeToString(links.toByteArray(), Base64.URL_SAFE),
                Base64.encodeToString(links.toByteArray(), Base64.DEFAULT))) {
            val l = Servers.parse(body)
            assertEquals(listOf("Нидерланды", "Germany", "Finland"), l.map { it.name })
            val vless = l[0].outbound
            assertEquals("vless", vless.getString("protocol"))
            // The port 8443 comes from the vless link's authority and must land in the first vnext
            // entry.
            assertEquals(8443, vless.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getInt("port"))
            assertEquals("ws", vless.getJSONObject("streamSettings").getString("network"))
            assertEquals("tls", l[1].outbound.getJSONObject("streamSettings").getString("security"))
            val ss = l[2].outbound.getJSONObject("settings").getJSONArray("servers").getJSONObject(0)
            assertEquals("pass@word", ss.getString("password"))
            assertEquals("fi-1.example", ss.getString("address"))
        }
    }
}
