package jp.co.norvemex.smartfleetvehicleusage

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * The host-list server, on this machine: HTTPS on port 443 of the loopback address (build/hosts points
 * app-stg.example here), answering GET /links/?filter=sfvu with a JSON array of [hosts]. Its key is the one
 * build/android.sh makes; the JVM trusts it by the trust store that surefire names.
 */
class HostListServer(hosts: List<String>) : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)

    init {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream("target/tls/server.p12").use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keys, password)
        val tls = SSLContext.getInstance("TLS")
        tls.init(keyManagers.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/links/") { exchange ->
            val found = exchange.requestURI.query == "filter=sfvu"
            val body = hosts.joinToString(",", "[", "]") { "\"$it\"" }.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) body.size.toLong() else -1)
            if (found) exchange.responseBody.write(body)
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
