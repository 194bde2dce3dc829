/*
 * Holds a toast message: short by default, with a dismiss action and no extra action.
 */
package application.core.notifications

data class Toast(
    val message: String,
    val duration: ToastDuration = ToastDuration.SHORT,
    val withDismissAction: Boolean = true,
    val action: NotificationAction? = null
)
