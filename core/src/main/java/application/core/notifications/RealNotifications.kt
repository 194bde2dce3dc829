/*
 * Keeps toasts and system notifications in two separate bounded in-memory queues, each with its
 * own mutex, and hands them out through polling flows. Each post cleans up the message's lines and
 * drops the oldest entries past the bound. Each collector takes at most one item per 250 ms until
 * it is cancelled. An item is removed when it is emitted, so several collectors split the queue
 * between them.
 */
package application.core.notifications

import application.core.util.takeWithEllipsis
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RealNotifications : Notifications {
    private val toastBuffer = ArrayDeque<Toast>()
    private val toastMutex = Mutex()
    override val toasts: Flow<Toast> = flow {
        while (currentCoroutineContext().isActive) {
            toastMutex.withLock {
                if (toastBuffer.isNotEmpty()) {
                    // emit runs while the lock is held, so toast() waits until the collector has
                    // handled this item.
                    emit(toastBuffer.removeFirst())
                }
            }
            // Even when the queue is backed up, a collector gets at most one toast per 250 ms.
            delay(250.milliseconds)
            yield()
        }
    }

    override suspend fun toast(toast: Toast) {
        toastMutex.withLock {
            // Drops the oldest first: at size 21 one item is removed, then the add brings the size
            // back to 21, so the queue tops out at 21.
            while (toastBuffer.size > 20) {
                toastBuffer.removeFirst()
            }
            // lines() splits on any line break, so rejoining with \n also makes the separators
            // uniform; each line goes through takeWithEllipsis(128).
            toastBuffer.addLast(toast.copy(message = toast.message.lines().joinToString("\n") { it.takeWithEllipsis(128) }))
        }
    }

    private val systemNotificationBuffer = ArrayDeque<SystemNotification>()
    private val systemNotificationMutex = Mutex()
    /**
     * Same polling scheme as toasts, over its own queue and mutex.
     */
    override val systemNotifications: Flow<SystemNotification> = flow {
        while (currentCoroutineContext().isActive) {
            systemNotificationMutex.withLock {
                if (systemNotificationBuffer.isNotEmpty()) {
                    emit(systemNotificationBuffer.removeFirst())
                }
            }
            delay(250.milliseconds)
            yield()
        }
    }

    override suspend fun systemNotification(notification: SystemNotification) {
        systemNotificationMutex.withLock {
            while (systemNotificationBuffer.size > 20) {
                systemNotificationBuffer.removeFirst()
            }
            systemNotificationBuffer.addLast(
                notification.copy(
                    message = notification.message.lines().joinToString("\n") { it.takeWithEllipsis(128) },
                )
            )
        }
    }

    companion object
}
