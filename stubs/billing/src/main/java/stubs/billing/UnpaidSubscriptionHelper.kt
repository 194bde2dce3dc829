package stubs.billing

import application.core.account.SubscriptionHelper

/**
 * Stand-in for the app-store billing service behind [SubscriptionHelper]: no purchase can be made
 * here, so the user is never a member of the club.
 */
class UnpaidSubscriptionHelper : SubscriptionHelper {
    override suspend fun setAppUserId(appUserId: String) = Unit

    override suspend fun clear() = Unit

    override suspend fun queryIsMemberOfTheClub(): Boolean = false
}
