/*
 * Sends GET requests to the Central server and wraps each outcome in a CentralClientResult instead
 * of throwing. The server address comes from serverInfoFlow, which is collected into a state flow
 * from construction on. Each request waits until a first ServerInfo has arrived and then uses the
 * latest one, so a changed URL applies to later calls. RemoteTargets is an inner class, so its
 * calls share this client's HTTP client and server info.
 */
package central.client

import central.shared.dto.AccountDto
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.URLBuilder
import io.ktor.http.appendPathSegments
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import services.client.ServiceClient
import services.client.createHttpClient

private val logger = KotlinLogging.logger { }

/**
 * Client of the Central server; requests go to the URL of the latest [ServerInfo] from
 * [serverInfoFlow], through an HTTP client configured by [httpClientConfig] (e.g. bearer auth).
 */
class CentralClient(
    httpClientConfig: HttpClientConfig<*>.() -> Unit,
    serverInfoFlow: Flow<ServerInfo>,
) : ServiceClient {

    private val httpClient: HttpClient = createHttpClient(logger) { httpClientConfig() }

    /**
     * Holds null until serverInfoFlow first emits; Eagerly starts collecting at construction,
     * before any request is made.
     */
    private val latestServerInfo = serverInfoFlow
        .stateIn(CoroutineScope(SupervisorJob() + Dispatchers.IO), SharingStarted.Eagerly, null)

    val remoteTargets = RemoteTargets()

    fun getHttpClient(): HttpClient = httpClient

    /**
     * Suspends while no ServerInfo has arrived yet, then appends the segments to its URL. For
     * example, a base ending in /api with segment account gives a URL ending in /api/account.
     */
    private suspend fun urlOf(vararg pathSegments: String): String =
        URLBuilder(latestServerInfo.filterNotNull().first().url).appendPathSegments(*pathSegments).buildString()

    /**
     * Any exception becomes an Error, whether it comes from waiting for the URL, from the request
     * or from decoding the body into T. A non-2xx status also becomes an Error carrying the
     * status, so callers only branch on the result.
     */
    private suspend inline fun <reified T> get(vararg pathSegments: String): CentralClientResult<T> = try {
        val response = httpClient.get(urlOf(*pathSegments))
        if (response.status.isSuccess()) {
            CentralClientResult.Success(response.body<T>())
        } else {
            CentralClientResult.Error(IllegalStateException("Central answered ${response.status}"))
        }
    } catch (ex: Exception) {
        CentralClientResult.Error(ex)
    }

    /**
     * Calls about the user's account and its remote targets.
     */
    inner class RemoteTargets {
        suspend fun fetchAccount(): CentralClientResult<AccountDto> = get("account")
    }
}
