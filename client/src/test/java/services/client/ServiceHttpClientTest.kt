/*
 * Checks the HTTP client built by createHttpClient against a real HTTPS server on a free loopback
 * port. The server's certificate must be accepted only by the staging client, JSON bodies must
 * decode, and the Authorization header may appear in the captured log while the bearer token may
 * not. Each test instance starts its own server when its fields initialise and stops it after the
 * test. Log lines are collected through a KLogger delegate that overrides only trace(() -> Any?).
 */
package services.client

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.Serializable

/**
 * Drives [createHttpClient] against a loopback HTTPS server whose certificate is signed by the CA in the bundled
 * staging trust store (test resource `staging-server.p12`; the CA's own key is kept in `staging-ca.p12`).
 */
class ServiceHttpClientTest {
    /** Shape of the JSON body the server answers with. */
    @Serializable
    private data class Greeting(val text: String, val count: Int)

    /**
     * A thread-safe list, since the client may log from threads other than the test's.
     */
    private val logLines = CopyOnWriteArrayList<String>()

    // createHttpClient hands every log line to KLogger.trace(() -> Any?), so that is the member captured here.
    private val logger =
        object : KLogger by KotlinLogging.logger("ServiceHttpClientTest") {
            override fun trace(message: () -> Any?) {
                logLines += message().toString()
            }
        }

    /**
     * Port 0 lets the system pick a free port, and a backlog of 0 uses the system default. The
     * server starts while the field initialises, so url below can read the bound port.
     */
    private val server =
        HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(serverSslContext())
            // Every request under /greeting gets the same 200 JSON body, whatever its method or
            // headers. The length passed to sendResponseHeaders is the byte count, 26 here.
            createContext("/greeting") { exchange ->
                val body = """{"text":"hello","count":2}""".toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }

    private val url = "https://127.0.0.1:${server.address.port}/greeting"

    @AfterTest
    fun stopServer() = server.stop(0)

    @Test
    fun `only the staging client trusts a certificate from the staging CA`() = runTest {
        // The test expects the staging client to get OK and the non-staging client to fail the TLS
        // handshake on the same certificate.
        createHttpClient(logger, staging = true).use { client ->
            assertEquals(HttpStatusCode.OK, client.get(url).status)
        }
        createHttpClient(logger, staging = false).use { client ->
            assertFailsWith<SSLHandshakeException> { client.get(url) }
        }
    }

    @Test
    fun `decodes JSON bodies and keeps the bearer token out of the log`() = runTest {
        // use closes the client only after body() has read and decoded the response.
        val greeting: Greeting =
            createHttpClient(logger, staging = true).use { client ->
                client.get(url) { bearerAuth("secret-token") }.body()
            }

        assertEquals(Greeting("hello", 2), greeting)
        val log = logLines.joinToString("\n")
        // Requiring the header name means an empty log fails the test instead of passing the token
        // check trivially.
        assertContains(log, HttpHeaders.Authorization)
        assertFalse("secret-token" in log, "the bearer token leaked into the log:\n$log")
    }

    /**
     * Builds the server's TLS context from the PKCS12 store, and the same password opens both the
     * store and its key. The !! fails the test if the resource is missing. Null trust managers and
     * a null random source fall back to the JDK defaults.
     */
    private fun serverSslContext(): SSLContext {
        val password = "test-only".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        ServiceHttpClientTest::class.java.getResourceAsStream("/staging-server.p12")!!.use {
            keyStore.load(it, password)
        }
        val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagerFactory.init(keyStore, password)
        return SSLContext.getInstance("TLS").apply { init(keyManagerFactory.keyManagers, null, null) }
    }
}
