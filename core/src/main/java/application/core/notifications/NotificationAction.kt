/*
 * Pairs a label with a suspending callback, optionally attached to a SystemNotification.
 */
package application.core.notifications

data class NotificationAction(val name: String, val onPerformed: suspend () -> Unit)
