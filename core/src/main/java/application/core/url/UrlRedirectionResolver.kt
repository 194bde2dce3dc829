package application.core.url

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpTimeout

/**
 * Abstraction for a mechanism to follow redirections from URLs,
 * resulting in the resolved, "final" URL.
 */
interface UrlRedirectionResolver {

    /**
     * Resolves the "final", redirected-to URL for a given URL.
     *
     * For example, link shorteners usually only redirect to the real target.
     *
     * @param url The URL to resolve the redirection for
     * @return The resolved URL. If no redirections were followed,
     *         the returned URL will be the same as the input [url].
     * @throws Exception Implementations should throw if fetching HTTP redirections failed server-/client-side or is offline only.
     */
    suspend fun resolveRedirection(url: String): String
}

/**
 * Uses the OkHttp engine with 2-second request, socket and connect timeouts, shorter than the 2.5
 * seconds of the meta-info client. Failed requests retry with HttpRequestRetry's default settings.
 */
internal fun defaultUrlRedirectionResolverHttpClient(): HttpClient = HttpClient(OkHttp) {
    install(HttpTimeout) {
        requestTimeoutMillis = 2000L
        socketTimeoutMillis = 2000L
        connectTimeoutMillis = 2000L
    }
    install(HttpRequestRetry)
}
