package shared.oidc

import kotlinx.coroutines.flow.StateFlow

/**
 * Signs the user in and out through OpenID Connect.
 */
interface OidcService {
    val state: StateFlow<OidcState>

    /**
     * Runs the authorization code flow, opening the sign-in page with [browserOpener].
     */
    suspend fun signIn(browserOpener: OidcBrowserOpener)

    suspend fun signOut()
}
