package shared.oidc

import central.client.CentralClient
import central.client.CentralClientResult
import central.client.ServerInfo
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.publicvalue.multiplatform.oidc.tokenstore.SettingsTokenStore
import org.publicvalue.multiplatform.oidc.tokenstore.saveTokens
import shared.resources.i18n.translations
import stubs.central.startCentralStandIn
import stubs.oidc.InMemorySettingsStore
import stubs.oidc.LocalUserCodeAuthFlow

/**
 * A 401 whose token refresh fails signs out and shows the session-expired message. The issuer is
 * the Central stand-in on loopback, which has no token endpoint, so the refresh fails there.
 */
class SignInSessionExpiredTest {
    private val central = startCentralStandIn()

    @AfterTest
    fun stop() = central.stop(0)

    @Test
    fun failedRefreshSignsOutWithToast() = runBlocking {
        val url = "http://127.0.0.1:${central.address.port}/"
        val refreshFailed = MutableSharedFlow<Unit>()
        val oidcClient = RealOidcClientFactory(url, "client", "app:/redirect", refreshFailed)
            .create(SettingsTokenStore(InMemorySettingsStore()))
        // An expired token set, issued by the local stand-in flow.
        oidcClient.tokenStore.saveTokens(
            LocalUserCodeAuthFlow(oidcClient.openIdConnectClient, lifetimeSeconds = -60) { }.getAccessToken()
        )
        // The toast follows the sign-out, so it is awaited rather than read at once.
        val toasts = Channel<String>(Channel.UNLIMITED)
        val strings = translations.getValue("en").core.oidc
        val service = RealOidcService(
            oidcClient, { _, _ -> error("no sign-in") }, refreshFailed, {}, { toasts.send(it) }, strings,
        )
        assertIs<OidcState.SignedIn>(service.state.value)
        val centralClient = CentralClient(oidcClient.serviceHttpClientConfig, flowOf(ServerInfo(url)))

        withTimeout(10_000) {
            refreshFailed.subscriptionCount.first { it > 0 }
            assertIs<CentralClientResult.Error>(centralClient.remoteTargets.fetchAccount())
            assertEquals(strings.sessionExpired, toasts.receive())
        }
        assertEquals(OidcState.SignedOut, service.state.value)
        assertEquals(null, oidcClient.tokenStore.getAccessToken())
        assertTrue(toasts.isEmpty)
    }
}
