/*
 * Contract for posting toasts and system notifications via suspend calls and observing each kind
 * as a Flow.
 */
package application.core.notifications

import kotlinx.coroutines.flow.Flow

interface Notifications {
    val toasts: Flow<Toast>
    suspend fun toast(toast: Toast)
    val systemNotifications: Flow<SystemNotification>
    suspend fun systemNotification(notification: SystemNotification)
}
