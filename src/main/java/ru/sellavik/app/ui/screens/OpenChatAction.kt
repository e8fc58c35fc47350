/*
 * Click handler that passes the profile's id and the result of fullName() to onOpenChat.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.data.UserProfile

internal class OpenChatAction(
    private val onOpenChat: (Long, String) -> Unit,
    private val profile: UserProfile
) : () -> Unit {
    override fun invoke() {
        onOpenChat(profile.id, profile.fullName())
    }
}
