package application.core.account

import kotlinx.coroutines.flow.StateFlow

/**
 * The signed-in user's account, following the sign-in state.
 */
interface AccountService {
    val state: StateFlow<AccountState>
}
