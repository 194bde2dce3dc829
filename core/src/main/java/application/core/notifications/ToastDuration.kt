package application.core.notifications

/**
 * How long a toast stays visible.
 */
enum class ToastDuration {
    SHORT,
}
