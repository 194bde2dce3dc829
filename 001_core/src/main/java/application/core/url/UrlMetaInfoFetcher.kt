package application.core.url

import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpTimeout

private val logger = KotlinLogging.logger { }

/**
 * The default HTTP client to be used with [RealUrlMetaInfoFetcher]
 * when none is passed.
 */
private fun defaultUrlMetaInfoFetcherHttpClient(): HttpClient = HttpClient {
    // The request, socket and connect limits are each 2.5 seconds. Retries use the plugin's
    // default settings.
    install(HttpTimeout) {
        requestTimeoutMillis = 2500L
        socketTimeoutMillis = 2500L
        connectTimeoutMillis = 2500L
    }
    install(HttpRequestRetry)
}
