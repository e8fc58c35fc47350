/*
 * Click handler that passes the shown profile's id to the following-list navigation callback.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.data.UserProfile

internal class OpenFollowingAction(
    private val onOpenFollowing: (Long) -> Unit,
    private val profile: UserProfile
) : () -> Unit {
    override fun invoke() {
        onOpenFollowing(profile.id)
    }
}
