// Replacement for the servers that can't be reached here: the GA4 Measurement Protocol collect
// endpoint and the public IP echo services. HTTPS on 127.0.0.1:443, reached through the names in
// stubs/hosts; its key store is the trust store that the build makes (javax.net.ssl.trustStore).
package replacement

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONException
import org.json.JSONObject
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.LinkedBlockingQueue
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class ReplacementServer {
    /** Each payload that POST /mp/collect accepted, in the order received. */
    val received = LinkedBlockingQueue<JSONObject>()

    val server: HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext("/mp/collect", ::collect)
        // The IP echo services answer any other request with the caller's address.
        server.createContext("/") { reply(it, 200, it.remoteAddress.address.hostAddress) }
    }

    fun start(): ReplacementServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun collect(exchange: HttpExchange) {
        val query = exchange.requestURI.query.orEmpty().split("&")
            .associate { it.substringBefore("=") to it.substringAfter("=", "") }
        val payload = try {
            JSONObject(exchange.requestBody.bufferedReader().readText())
        } catch (e: JSONException) {
            null
        }
        // Answers 400 where GA4's collect endpoint gives 2xx, as GA4 does not validate payloads.
        if (exchange.requestMethod != "POST" || query["measurement_id"].isNullOrEmpty() ||
            query["api_secret"].isNullOrEmpty() || payload == null ||
            !payload.has("client_id") || payload.optJSONArray("events") == null
        ) {
            return reply(exchange, 400, "bad request")
        }
        println("GA4 replacement received for ${query["measurement_id"]}: $payload")
        received.put(payload)
        reply(exchange, 204, null)
    }

    private fun reply(exchange: HttpExchange, code: Int, body: String?) {
        val bytes = body?.toByteArray()
        exchange.sendResponseHeaders(code, bytes?.size?.toLong() ?: -1)
        exchange.responseBody.use { if (bytes != null) it.write(bytes) }
    }
}
