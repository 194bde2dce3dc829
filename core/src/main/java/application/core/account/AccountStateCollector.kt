/*
 * Turns each OIDC state into an account state and writes it straight into the given
 * RealAccountService's mutable state. Signing out clears the subscription helper and publishes
 * SignedOut. Signing in first fetches the Central account, and only a successful fetch leads to
 * SignedIn.
 */
package application.core.account

import central.client.CentralClient
import central.client.CentralClientResult
import kotlinx.coroutines.flow.FlowCollector
import shared.oidc.OidcState

internal class AccountStateCollector(
    private val subscriptionHelper: SubscriptionHelper,
    private val service: RealAccountService,
    private val centralClient: CentralClient
) : FlowCollector<OidcState> {
    override suspend fun emit(oidcState: OidcState) {
        when (oidcState) {
            OidcState.SignedOut -> {
                // Subscriptions are cleared before SignedOut is published, so observers that react
                // to SignedOut find the helper already cleared.
                subscriptionHelper.clear()

                service.mutableState.value = AccountState.SignedOut
            }
            is OidcState.SignedIn -> {
                logger.info { "Fetching account!" }
                // The fetch suspends this collector, so the next OIDC state is handled only after
                // this one is published.
                when (val result = centralClient.remoteTargets.fetchAccount()) {
                    is CentralClientResult.Error -> {
                        logger.warn { "Unable to fetch Central account: ${result.error}" }

                        // Without an account the user is treated as signed out.
                        subscriptionHelper.clear()
                        service.mutableState.value = AccountState.SignedOut
                    }
                    is CentralClientResult.Success -> {
                        logger.info { "Fetched Central account $result" }
                        subscriptionHelper.setAppUserId(result.data.appUserId)

                        // Membership is queried while this state is built, after setAppUserId
                        // above, so the query runs with the fetched account's ID; SignedIn is
                        // published only once it returns.
                        service.mutableState.value = AccountState.SignedIn(
                            principal = oidcState.principal,
                            accountDto = result.data,
                            isMemberOfTheClub = subscriptionHelper.queryIsMemberOfTheClub()
                        )
                    }
                }
            }
        }
    }
}
