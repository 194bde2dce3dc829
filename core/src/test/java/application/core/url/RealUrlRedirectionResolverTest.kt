/*
 * Checks the redirection resolver against a loopback HTTP server whose paths answer with fixed
 * redirects. The server records each request's method and path, so tests can assert which hops
 * were asked and that cached results ask nothing. From the expectations, the resolver follows
 * redirects with HEAD requests and drops fbclid from the end URL. It also stops before a sign-in
 * page and throws on a loop.
 */
package application.core.url

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

/** Drives [RealUrlRedirectionResolver] with its default OkHttp client against a loopback server of redirects. */
class RealUrlRedirectionResolverTest {
    /**
     * A thread-safe list, since the server's handler runs on a server thread while the test reads
     * the list.
     */
    private val requests = CopyOnWriteArrayList<String>()

    /** Each path answers with the redirect status and Location given here, or 200 when absent. */
    private val redirects = mapOf(
        "/short" to (302 to "/middle"),
        "/middle" to (301 to "FULL/final"),
        "/go" to (307 to "/step"),
        "/step" to (303 to "/account/signin?next=%2F"),
        "/ping" to (302 to "/pong"),
        "/pong" to (308 to "/ping"),
        "/r/short" to (302 to "/r/middle?utm_source=chain&keep=1"),
        "/r/middle" to (301 to "FULL/r/final?fbclid=abc&id=7"),
        "/q1" to (302 to "/q2"),
    )

    /**
     * Port 0 lets the OS pick a free port, and -1 as the length means no response body is sent.
     */
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            requests += "${exchange.requestMethod} $path"
            val redirect = redirects[path]
            // FULL is replaced by this server's base, which makes that Location absolute; the
            // other Locations stay relative.
            if (redirect != null) exchange.responseHeaders.add("Location", redirect.second.replace("FULL", base))
            exchange.sendResponseHeaders(redirect?.first ?: 200, -1)
            exchange.close()
        }
        start()
    }
    /**
     * Declared after server; the handler reads it only when a request arrives, and by then it is
     * set.
     */
    private val base: String = "http://127.0.0.1:${server.address.port}"
    private val resolver = RealUrlRedirectionResolver(RealUrlSanitizer())

    @AfterTest
    fun stop() = server.stop(0)

    @Test
    fun followsTheChainWithHeadRequestsAndCachesTheEnd(): Unit = runBlocking {
        // The chain runs /short, 302 to /middle, then 301 to the absolute /final, which answers
        // 200, for three HEAD requests in all.
        assertEquals("$base/final", resolver.resolveRedirection("$base/short"))
        assertEquals(listOf("HEAD /short", "HEAD /middle", "HEAD /final"), requests)

        requests.clear()
        // Both the start of a resolved chain and its end are answered from the cache without any
        // request.
        assertEquals("$base/final", resolver.resolveRedirection("$base/short"))
        assertEquals("$base/final", resolver.resolveRedirection("$base/final"))
        assertEquals(emptyList(), requests)
    }

    @Test
    fun nextHopKeepsNothingOfThePreviousQuery(): Unit = runBlocking {
        // The Location's own query replaces the previous hop's query, so keep=1 and a=1 vanish;
        // fbclid is then removed at the end, leaving id=7.
        assertEquals("$base/r/final?id=7", resolver.resolveRedirection("$base/r/short"))
        assertEquals("$base/q2", resolver.resolveRedirection("$base/q1?a=1"))
    }

    @Test
    fun stopsBeforeALoginPageAndRefusesALoop(): Unit = runBlocking {
        // /go answers 307 to /step, whose 303 points at /account/signin, so the resolver stops at
        // /step without requesting the sign-in page.
        assertEquals("$base/step", resolver.resolveRedirection("$base/go"))
        assertEquals(listOf("HEAD /go", "HEAD /step"), requests)

        // /ping and /pong redirect to each other.
        assertFailsWith<IllegalStateException> { resolver.resolveRedirection("$base/ping") }
    }
}
