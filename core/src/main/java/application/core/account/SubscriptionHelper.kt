/*
 * Subscription operations that AccountStateCollector calls on sign-in, failed fetch and sign-out.
 */
package application.core.account

interface SubscriptionHelper {
    suspend fun setAppUserId(appUserId: String)
    suspend fun clear()
    suspend fun queryIsMemberOfTheClub(): Boolean

    companion object
}
