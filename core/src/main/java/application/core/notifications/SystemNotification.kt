/*
 * Message text with an optional action; RealNotifications rewrites the message lines when queueing
 * it.
 */
package application.core.notifications

data class SystemNotification(
    val message: String,
    val action: NotificationAction? = null,
)
