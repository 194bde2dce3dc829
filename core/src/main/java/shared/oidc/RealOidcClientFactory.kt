package shared.oidc

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.auth.Auth
import kotlinx.coroutines.flow.MutableSharedFlow
import org.publicvalue.multiplatform.oidc.OpenIdConnectClient
import org.publicvalue.multiplatform.oidc.ktor.clearTokens
import org.publicvalue.multiplatform.oidc.ktor.oidcBearer
import org.publicvalue.multiplatform.oidc.tokenstore.TokenRefreshHandler
import org.publicvalue.multiplatform.oidc.tokenstore.TokenStore
import org.publicvalue.multiplatform.oidc.types.CodeChallengeMethod

/**
 * The OIDC client, its token store and the HTTP config that authenticates service calls with the
 * stored tokens.
 */
class OidcClient(
    val openIdConnectClient: OpenIdConnectClient,
    val tokenStore: TokenStore,
    val serviceHttpClientConfig: HttpClientConfig<*>.() -> Unit,
)

/**
 * Creates [OidcClient]s for one issuer; a failed token refresh emits on [refreshFailedFlow].
 */
class RealOidcClientFactory(
    private val issuer: String,
    private val clientId: String,
    private val redirectUri: String,
    private val refreshFailedFlow: MutableSharedFlow<Unit>,
) {
    fun create(tokenStore: TokenStore): OidcClient {
        val client = OpenIdConnectClient {
            endpoints {
                baseUrl(issuer.trimEnd('/') + "/") {
                    authorizationEndpoint = "authorize"
                    tokenEndpoint = "token"
                    endSessionEndpoint = "logout"
                }
            }
            clientId = this@RealOidcClientFactory.clientId
            redirectUri = this@RealOidcClientFactory.redirectUri
            scope = "openid profile"
            codeChallengeMethod = CodeChallengeMethod.S256
        }
        val refreshHandler = TokenRefreshHandler(tokenStore)
        return OidcClient(
            openIdConnectClient = client,
            tokenStore = tokenStore,
            serviceHttpClientConfig = {
                // Bearer tokens come from the store; on a 401 they are refreshed through the OIDC
                // client and saved, and a failed refresh is reported.
                install(Auth) {
                    oidcBearer(tokenStore, refreshHandler, client) { refreshFailedFlow.emit(Unit) }
                }
            },
        )
    }
}

/**
 * Drops the bearer tokens that this client has cached, so the next request loads them anew.
 */
fun HttpClient.removeTokens() = clearTokens()
