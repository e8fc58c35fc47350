/*
 * Uses the notification's own id unchanged as its lazy list key.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.data.NotificationItem

object NotificationKey : (NotificationItem) -> Any? {

    override operator fun invoke(notification: NotificationItem): Any? =
        notification.id

}
