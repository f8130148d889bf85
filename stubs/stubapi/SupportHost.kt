// Part of the stand-in for the maker's API: points the support host that ApiClient names
// (https://support.example/…) at the stub server on this machine, inside this JVM only. Other
// https hosts are not reached: there is no network here.
package stubapi

import java.io.IOException
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object SupportHost {
    const val HOST = "support.example"
    private const val PORT_PROPERTY = "stubapi.support.port"

    /** Sends every https request for [HOST] to http://127.0.0.1:[port] with the same path. */
    fun routeTo(port: Int) {
        System.setProperty(PORT_PROPERTY, port.toString())
        try {
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection {
                        if (u.host != HOST) throw IOException("no network here: ${u.host}")
                        val p = System.getProperty(PORT_PROPERTY).toInt()
                        return URL("http", "127.0.0.1", p, u.file).openConnection()
                    }
                }
            }
        } catch (_: Error) {
            // Already installed in this JVM (an earlier test); it reads the port on each request.
        }
    }
}
