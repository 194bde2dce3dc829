/*
 * Exposes the account state as a read-only StateFlow that starts at SignedOut. It follows the OIDC
 * state by collecting it on the I/O dispatcher from construction onward.
 */
package application.core.account

import application.core.AppDispatchers
import central.client.CentralClient
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import shared.oidc.OidcService

internal val logger = KotlinLogging.logger {}

class RealAccountService(
    oidcService: OidcService,
    centralClient: CentralClient,
    subscriptionHelper: SubscriptionHelper,
    dispatchers: AppDispatchers = AppDispatchers()
) : AccountService {

    /**
     * Internal so AccountStateCollector can write to it, while outside callers get only the
     * read-only state view.
     */
    internal val mutableState = MutableStateFlow<AccountState>(AccountState.SignedOut)
    override val state: StateFlow<AccountState> = mutableState

    init {
        val scope = CoroutineScope(dispatchers.io)
        scope.launch {
            oidcService.state
                .collect(AccountStateCollector(subscriptionHelper, this@RealAccountService, centralClient))
        }
    }
}
