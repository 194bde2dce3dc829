package application.core.account

import central.shared.dto.AccountDto
import shared.oidc.OidcPrincipal

/**
 * Signed out, or signed in with the fetched account.
 */
sealed interface AccountState {
    data object SignedOut : AccountState

    data class SignedIn(
        val principal: OidcPrincipal,
        val accountDto: AccountDto,
        val isMemberOfTheClub: Boolean,
    ) : AccountState
}
