/*
 * Stand-in for the Xray core (libv2ray, a gomobile library that no package registry serves), with
 * only the members the app calls. A controller keeps the config it was started with and tells its
 * handler when it starts and stops; it moves no packets. A delay is measured as a real TCP connect
 * to the address and port of the config's "proxy" outbound, never to the URL's host, and throws
 * when nothing answers there.
 */
package libv2ray

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONObject

interface CoreCallbackHandler {
    fun startup(): Long
    fun shutdown(): Long
    fun onEmitStatus(code: Long, msg: String?): Long
}

object Libv2ray {
    // Настоящее ядро ищет здесь файлы геобаз; замене они не нужны.
    @JvmStatic fun initCoreEnv(path: String, key: String) {}

    @JvmStatic fun measureOutboundDelay(config: String, url: String): Long = connect(config)

    @JvmStatic fun newCoreController(handler: CoreCallbackHandler): CoreController = CoreController(handler)

    // Время TCP-соединения с адресом выхода "proxy" (vnext у vless, servers у trojan и ss), в мс.
    internal fun connect(config: String): Long {
        val outs = JSONObject(config).getJSONArray("outbounds")
        val ob = (0 until outs.length()).map { outs.getJSONObject(it) }.firstOrNull { it.optString("tag") == "proxy" }
            ?: throw IOException("no proxy outbound")
        val s = ob.getJSONObject("settings")
        val a = (s.optJSONArray("vnext") ?: s.optJSONArray("servers"))?.optJSONObject(0) ?: s
        val start = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(a.getString("address"), a.getInt("port")), 5000) }
        return maxOf(1L, (System.nanoTime() - start) / 1_000_000)
    }
}

class CoreController internal constructor(private val handler: CoreCallbackHandler) {
    @Volatile private var config: String? = null

    fun startLoop(config: String, tunFd: Int) {
        JSONObject(config) // неверный конфиг ядро не запускает
        this.config = config
        handler.startup()
    }

    fun stopLoop() {
        if (config == null) return
        config = null
        handler.shutdown()
    }

    fun measureDelay(url: String): Long = Libv2ray.connect(config ?: throw IOException("core is not running"))
}
