/*
 * Creates an OkHttp-backed client; when staging is set, the OkHttp builder first gets the socket
 * factory and trust manager from StagingSslSettings, and then the caller's config runs.
 */
package services.client

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttp

internal fun createHttpClientInternal(
    staging: Boolean,
    config: HttpClientConfig<*>.() -> Unit,
): HttpClient =
    HttpClient(OkHttp) {
        if (staging) {
            engine {
                config {
                    with(StagingSslSettings) { sslSocketFactory(sslContext.socketFactory, trustManager) }
                }
            }
        }

        config()
    }
