/*
 * Keeps the sign-in state as a StateFlow that follows the token store. At construction it reads
 * the stored ID token and maps its subject claim to SignedIn, or else to SignedOut. signIn runs
 * the code flow from the injected provider, saves the tokens, calls onRemoveAuthCookies and then
 * publishes the new state. signOut removes the tokens, calls the same callback and sets SignedOut.
 * A background coroutine collects refreshFailedFlow; on each emission it signs out and shows the
 * session-expired string through onToast.
 */
package shared.oidc

import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.publicvalue.multiplatform.oidc.OpenIdConnectClient
import org.publicvalue.multiplatform.oidc.flows.CodeAuthFlow
import org.publicvalue.multiplatform.oidc.tokenstore.removeTokens
import org.publicvalue.multiplatform.oidc.tokenstore.saveTokens
import org.publicvalue.multiplatform.oidc.types.parseJwt
import shared.resources.i18n.OidcStrings

private val logger = KotlinLogging.logger { }

/**
 * Signed in while the token store holds tokens; a failed token refresh signs out and shows the
 * session-expired message.
 */
class RealOidcService(
    private val oidcClient: OidcClient,
    private val codeAuthFlowProvider: (OpenIdConnectClient, OidcBrowserOpener) -> CodeAuthFlow,
    refreshFailedFlow: Flow<Unit>,
    private val onRemoveAuthCookies: suspend () -> Unit,
    private val onToast: suspend (String) -> Unit,
    private val strings: OidcStrings,
) : OidcService {

    /**
     * runBlocking blocks the constructing thread until the token store answers, so state has a
     * value from its first read. A stored token whose payload has no sub claim starts as
     * SignedOut.
     */
    private val mutableState = MutableStateFlow(
        runBlocking { oidcClient.tokenStore.getIdToken() }?.let { stateOf(it) } ?: OidcState.SignedOut
    )
    override val state: StateFlow<OidcState> = mutableState

    init {
        // The scope is created here and not kept, so nothing in this class cancels it. Collection
        // runs on Dispatchers.IO, apart from any caller.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            refreshFailedFlow.collect {
                logger.info { "Token refresh failed, signing out" }
                // signOut runs before the toast, so state is already SignedOut when the message
                // appears.
                signOut()
                onToast(strings.sessionExpired)
            }
        }
    }

    override suspend fun signIn(browserOpener: OidcBrowserOpener) {
        // getAccessToken suspends until the browser flow completes. If it throws, no tokens are
        // saved and the state stays as it was.
        val tokens = codeAuthFlowProvider(oidcClient.openIdConnectClient, browserOpener).getAccessToken()
        oidcClient.tokenStore.saveTokens(tokens)
        // The HTTP client's cached tokens may be another user's, so the next call loads the new ones.
        onRemoveAuthCookies()
        // Tokens with no id_token, or with an ID token that has no sub, leave the state SignedOut
        // even though they were saved.
        mutableState.value = tokens.id_token?.let { stateOf(it) } ?: OidcState.SignedOut
    }

    override suspend fun signOut() {
        oidcClient.tokenStore.removeTokens()
        onRemoveAuthCookies()
        mutableState.value = OidcState.SignedOut
    }

    /**
     * Only the JWT payload's sub claim is used: a payload with sub "alice" gives
     * SignedIn(OidcPrincipal("alice")), and a missing sub gives SignedOut.
     */
    private fun stateOf(idToken: String): OidcState =
        idToken.parseJwt().payload.sub?.let { OidcState.SignedIn(OidcPrincipal(subject = it)) } ?: OidcState.SignedOut
}
