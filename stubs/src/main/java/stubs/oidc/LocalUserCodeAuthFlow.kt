// Stand-in for the identity provider's sign-in (the browser-based authorization code flow and the
// token endpoint's code exchange): the sign-in page is opened, but tokens are issued locally.
package stubs.oidc

import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.URLBuilder
import java.util.UUID
import kotlin.io.encoding.Base64
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.publicvalue.multiplatform.oidc.OpenIdConnectClient
import org.publicvalue.multiplatform.oidc.OpenIdConnectException
import org.publicvalue.multiplatform.oidc.flows.CodeAuthFlow
import org.publicvalue.multiplatform.oidc.types.AuthCodeRequest
import org.publicvalue.multiplatform.oidc.types.remote.AccessTokenResponse

private val logger = KotlinLogging.logger { }

/**
 * Builds the authorization request with [client] (from its configured endpoints, no network), opens
 * its URL with [openUrl], and then signs in [subject] without asking anyone: the tokens are
 * unsigned JWTs (`alg` `none`) issued here, valid for [lifetimeSeconds].
 *
 * Callers with an `OidcBrowserOpener` pass `{ url -> opener.openUrl(url) }`.
 */
class LocalUserCodeAuthFlow(
    private val client: OpenIdConnectClient,
    private val subject: String = System.getProperty("user.name"),
    private val lifetimeSeconds: Int = 3600,
    private val openUrl: (String) -> Unit,
) : CodeAuthFlow {

    private var request: AuthCodeRequest? = null

    override suspend fun startLogin(configureAuthUrl: (URLBuilder.() -> Unit)?): AuthCodeRequest =
        client.createAuthorizationCodeRequest(configureAuthUrl).also {
            request = it
            openUrl(it.url.toString())
        }

    override suspend fun canContinueLogin(): Boolean = request != null

    override suspend fun continueLogin(configureTokenExchange: (HttpRequestBuilder.() -> Unit)?): AccessTokenResponse {
        val started = request ?: throw OpenIdConnectException.AuthenticationFailure("Sign-in was not started")
        request = null
        val config = client.config
        val now = System.currentTimeMillis() / 1000
        fun token(type: String) = unsignedJwt(buildJsonObject {
            put("iss", config.endpoints?.authorizationEndpoint?.substringBeforeLast('/'))
            put("sub", subject)
            put("aud", config.clientId)
            put("iat", now)
            put("exp", now + lifetimeSeconds)
            put("typ", type)
            if (type == "ID") started.nonce?.let { put("nonce", it) }
        }.toString())
        logger.info { "Issuing local tokens for $subject" }
        return AccessTokenResponse(
            access_token = token("Bearer"),
            token_type = "Bearer",
            expires_in = lifetimeSeconds,
            refresh_token = UUID.randomUUID().toString(),
            id_token = token("ID"),
            scope = config.scope,
        )
    }

    private fun unsignedJwt(payload: String): String {
        val base64 = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT)
        return base64.encode("""{"alg":"none","typ":"JWT"}""".toByteArray()) + "." +
            base64.encode(payload.toByteArray()) + "."
    }
}
