package shared.oidc

/**
 * Whether a user is signed in, and who.
 */
sealed interface OidcState {
    data object SignedOut : OidcState

    data class SignedIn(val principal: OidcPrincipal) : OidcState
}

/**
 * The signed-in user, read from the ID token's claims.
 */
data class OidcPrincipal(
    val subject: String,
)
