/*
 * Builds a Ktor HttpClient with header-level logging sent to the given KLogger at trace level,
 * deflate and gzip decoding, and lenient JSON content negotiation. The setup block goes to
 * createHttpClientInternal, and the caller's config runs after these installs, so it can add to or
 * change them.
 */
package services.client

import io.github.oshai.kotlinlogging.KLogger
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.compression.ContentEncoding
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

fun createHttpClient(
    logger: KLogger,
    staging: Boolean = false,
    config: HttpClientConfig<*>.() -> Unit = {},
): HttpClient = createHttpClientInternal(staging) {
    install(Logging) {
        level = LogLevel.HEADERS
        // Authorization header values are masked in the logged output.
        sanitizeHeader { headerName -> headerName == HttpHeaders.Authorization }
        this.logger =
            object : Logger {
                override fun log(message: String) {
                    logger.trace { message }
                }
            }
    }
    install(ContentEncoding) {
        // Quality values rank deflate (1.0) above gzip (0.9) in the Accept-Encoding header.
        deflate(1.0F)
        gzip(0.9F)
    }
    install(ContentNegotiation) { json(Json { prettyPrint = true; isLenient = true }) }
    this.config()
}
