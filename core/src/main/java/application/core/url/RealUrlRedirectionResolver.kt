package application.core.url

import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.head
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLBuilder
import io.ktor.http.takeFrom

import java.net.SocketTimeoutException

import shared.util.lruCacheOf

/**
 * Follows redirects one HEAD request at a time, stopping at a repeated URL, a login-looking URL or
 * a timeout.
 */
class RealUrlRedirectionResolver(
    private val sanitizer: UrlSanitizer,
    httpClient: HttpClient = defaultUrlRedirectionResolverHttpClient(),
) : UrlRedirectionResolver {
    private companion object {
        val REDIRECT_STATUS_CODES = listOf(
            HttpStatusCode.MovedPermanently,
            HttpStatusCode.Found,
            HttpStatusCode.SeeOther,
            HttpStatusCode.TemporaryRedirect,
            HttpStatusCode.PermanentRedirect,
        )

        val MAYBE_LOGIN_URL_MARKERS = listOf("login", "signin", "sign-in")
        private fun mayBeLoginUrl(url: String) = url.lowercase().let { urlLower -> MAYBE_LOGIN_URL_MARKERS.any { marker -> urlLower.contains(marker) } }
    }

    /**
     * Automatic redirects are off so each hop's status and Location header can be inspected here.
     */
    private val client = httpClient.config { followRedirects = false }
    private val cache = lruCacheOf<String, String>(512)

    override suspend fun resolveRedirection(url: String): String {
        // Invalid URLs are returned unchanged, with no request and no caching.
        if (!UrlValidator.isValid(url)) return url

        val sanitizedUrl = sanitizer.sanitize(url)

        cache.getOrNull(sanitizedUrl)?.let { return it }

        var currentUrl: String = sanitizedUrl
        var (status, newUrl) = resolveRedirectionSingleLevel(currentUrl)
        var timedOut: Boolean = (status == null)
        val alreadyVisited = mutableListOf(currentUrl, newUrl)
        // A hop that returns its own URL (non-redirect status, timeout, or no single Location)
        // ends the loop.
        while (!(currentUrl == newUrl || mayBeLoginUrl(newUrl))) {
            currentUrl = newUrl
            val (currentStatus, current) = resolveRedirectionSingleLevel(currentUrl)
            newUrl = current
            if (currentStatus == null) timedOut = true

            // Only a real redirect back to a seen URL counts as a loop, and it throws
            // IllegalStateException. A redirect without a single Location keeps the current URL,
            // which ends the chain.
            if (currentStatus in REDIRECT_STATUS_CODES)
                if (newUrl != currentUrl && newUrl in alreadyVisited)
                    error("Redirect loop, visited $alreadyVisited and then '$newUrl'")

            alreadyVisited += newUrl
        }
        // Stop before a login page and keep the last URL that led to it
        if (mayBeLoginUrl(newUrl)) newUrl = currentUrl
        // Results are not cached if any hop timed out, so a later call retries.
        if (timedOut) return newUrl

        cache.put(sanitizedUrl, newUrl)
        // The final URL maps to itself, so resolving it again skips the network.
        cache.put(newUrl, newUrl)
        return newUrl
    }

    private suspend fun resolveRedirectionSingleLevel(url: String): Pair<HttpStatusCode?, String> {
        return try {
            val response = client.head(url)
            val status = response.status
            if (status !in REDIRECT_STATUS_CODES)
                return status to url

            // Zero or several Location headers keep the current URL, which ends the chain. A
            // relative Location is resolved against the current URL, whose query is dropped first
            // since takeFrom appends the Location's parameters to it.
            val location = response.headers.getAll(HttpHeaders.Location)?.singleOrNull()
                ?.let { sanitizer.sanitize(URLBuilder(url).apply { parameters.clear() }.takeFrom(it).buildString()) }

            status to (location ?: url)
        } catch (e: HttpRequestTimeoutException) {
            null to url
        } catch (e: ConnectTimeoutException) {
            null to url
        } catch (e: SocketTimeoutException) {
            null to url
        }
    }
}
