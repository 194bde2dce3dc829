/*
 * Checks that the notifications object hands out toasts and system notifications through two
 * separate flows, in the order they were posted. Each over-long line is shortened, and the oldest
 * entries are dropped once too many are waiting unread. Each test posts before it collects, so the
 * flows must replay what was buffered.
 */
package application.core.notifications

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.runTest

class RealNotificationsTest {
    /**
     * 200 characters, well over the 128 that are expected to survive shortening.
     */
    private val long = "x".repeat(200)

    @Test
    fun toastsAndSystemNotificationsComeOutInOrderWithLongLinesShortened() = runTest {
        val notifications = RealNotifications()
        notifications.toast(Toast("first"))
        // The CRLF pair is expected back as a single newline, and only the long line gains the
        // ellipsis.
        notifications.toast(Toast("$long\r\nshort"))
        notifications.systemNotification(SystemNotification("one"))
        notifications.systemNotification(SystemNotification("two\n$long"))

        assertEquals(
            listOf("first", "x".repeat(128) + "…\nshort"),
            notifications.toasts.take(2).toList().map { it.message },
        )
        assertEquals(
            listOf("one", "two\n" + "x".repeat(128) + "…"),
            notifications.systemNotifications.take(2).toList().map { it.message },
        )
    }

    @Test
    fun queuesKeepOnlyTheNewest21Items() = runTest {
        val notifications = RealNotifications()
        // 25 posts go into each queue and the first one read is number 4, so items 0 to 3 were
        // dropped and items 4 to 24, 21 in all, remain.
        repeat(25) {
            notifications.toast(Toast("t$it"))
            notifications.systemNotification(SystemNotification("s$it"))
        }
        assertEquals("t4", notifications.toasts.first().message)
        assertEquals("s4", notifications.systemNotifications.first().message)
    }
}
