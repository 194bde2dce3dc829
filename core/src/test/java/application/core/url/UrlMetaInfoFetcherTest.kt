/*
 * Checks the page meta info fetcher against a loopback server that serves a few fixed resources
 * and records each request's method and path. From the expectations, the fetcher sends a HEAD
 * first and follows with a GET only for HTML. It takes the title from the head and picks the
 * largest declared PNG icon, resolved against the page's folder. It falls back to /favicon.ico
 * only when a HEAD on that path succeeds. Repeated calls for the same URL send no requests, and
 * input that is not a usable URL gives the empty result.
 */
package application.core.url

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

/** Drives [UrlMetaInfoFetcher] with its default client against a loopback server of pages. */
class UrlMetaInfoFetcherTest {
    /**
     * A thread-safe list, because the handler runs on server threads.
     */
    private val requests = CopyOnWriteArrayList<String>()

    /**
     * Three icons are declared: a 16px PNG, a 180px PNG with a relative href and a query, and a
     * 256px ICO; a second title sits in the body.
     */
    private val page = """
        <html><head><title> Tom &amp; Jerry </title>
        <link rel="icon" href="/static/small.png" sizes="16x16">
        <link rel="apple-touch-icon" href="icons/big.png?v=2" sizes="180x180">
        <link rel="icon" href="/static/huge.ico" sizes="256x256">
        </head><body><title>Later</title></body></html>
    """.trimIndent()

    /** Path to (content type, body); /favicon.ico is there only when [hasFavicon]. */
    private val resources = mapOf(
        "/dir/page.html" to ("text/html; charset=utf-8" to page),
        "/plain.html" to ("text/html" to "<html><head><title>Plain</title></head></html>"),
        "/entities.html" to ("text/html" to "<title>Tom &amp;amp; Jerry &lt;3</title>"),
        "/doc.pdf" to ("application/pdf" to "%PDF-1.4"),
    )
    /**
     * A var, so a test can take the favicon away between calls.
     */
    private var hasFavicon = true

    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            requests += "${exchange.requestMethod} $path"
            // Unknown paths get a 404, and /favicon.ico returns an empty icon only while
            // hasFavicon is true.
            val resource = resources[path] ?: ("image/x-icon" to "").takeIf { path == "/favicon.ico" && hasFavicon }
            if (resource == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.responseHeaders.add("Content-Type", resource.first)
                val body = resource.second.toByteArray()
                val isHead = exchange.requestMethod == "HEAD"
                // HEAD answers carry headers only, with -1 meaning no body, while GET sends the
                // exact byte count.
                exchange.sendResponseHeaders(200, if (isHead) -1 else body.size.toLong())
                if (!isHead) exchange.responseBody.write(body)
            }
            exchange.close()
        }
        start()
    }
    private val base: String = "http://127.0.0.1:${server.address.port}"
    private val fetcher = UrlMetaInfoFetcher()

    @AfterTest
    fun stop() = server.stop(0)

    /** The icon href is relative to the page's folder; like absolute icon URLs, it loses its query. */
    @Test
    fun readsTitleAndLargestPngIconFromAPage(): Unit = runBlocking {
        // The 256x256 icon is an ICO, so the 180x180 PNG wins; icons/big.png resolves against
        // /dir/ and drops ?v=2, and the title is entity-decoded and trimmed.
        assertEquals(
            UrlMetaInfo("Tom & Jerry", "$base/dir/icons/big.png", "text/html"),
            fetcher.fetchMetaInfo("$base/dir/page.html?q=1"),
        )
        // No request goes to /favicon.ico because the page declares its own icons.
        assertEquals(listOf("HEAD /dir/page.html", "GET /dir/page.html"), requests)

        requests.clear()
        fetcher.fetchMetaInfo("$base/dir/page.html?q=1")
        assertEquals(emptyList(), requests)
    }

    @Test
    fun decodesTheTitlesEntitiesOnce(): Unit = runBlocking {
        // &amp;amp; becomes &amp; and &lt; becomes <, so only one level of decoding is applied.
        assertEquals("Tom &amp; Jerry <3", fetcher.fetchMetaInfo("$base/entities.html").title)
    }

    @Test
    fun fallsBackToFaviconIcoOnlyWhenItAnswers(): Unit = runBlocking {
        // Plain declares no icon, so the fetcher checks /favicon.ico with a HEAD and uses it when
        // it answers 200.
        assertEquals(UrlMetaInfo("Plain", "$base/favicon.ico", "text/html"), fetcher.fetchMetaInfo("$base/plain.html"))
        assertEquals("HEAD /favicon.ico", requests.last())

        hasFavicon = false
        // With /favicon.ico now answering 404, the icon is null while the title and type stay the
        // same.
        assertEquals(UrlMetaInfo("Plain", null, "text/html"), fetcher.fetchMetaInfo("$base/plain.html#other"))
    }

    @Test
    fun nonHtmlGivesOnlyTheContentTypeAndInvalidUrlsGiveEmpty(): Unit = runBlocking {
        // The PDF answers its HEAD with a non-HTML type, so no GET follows and only the content
        // type is filled.
        assertEquals(UrlMetaInfo(contentType = "application/pdf"), fetcher.fetchMetaInfo("$base/doc.pdf"))
        assertEquals(listOf("HEAD /doc.pdf"), requests)

        // Text that is not a URL and a scheme without a host both give the empty result rather
        // than throwing.
        assertEquals(UrlMetaInfo.EMPTY, fetcher.fetchMetaInfo("not a url"))
        assertEquals(UrlMetaInfo.EMPTY, fetcher.fetchMetaInfo("http://"))
    }
}
