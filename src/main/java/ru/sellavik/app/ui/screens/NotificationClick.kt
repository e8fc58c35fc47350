/*
 * Routes a notification click to its post, or else to the notifier.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.data.NotificationItem

class NotificationClick(
    private val notif: NotificationItem,
    private val onPostClick: (Long) -> Unit,
    private val onAuthorClick: (Long) -> Unit,
) : () -> Unit {

    override operator fun invoke() {
        // Null postId becomes 0, so null, zero or negative ids open notifierId.
        val pid = notif.postId ?: 0L
        if (pid > 0L) onPostClick(pid) else onAuthorClick(notif.notifierId)
    }

}
