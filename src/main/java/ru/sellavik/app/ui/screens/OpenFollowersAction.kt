/*
 * Click handler that passes the shown profile's id to the followers-list navigation callback.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.data.UserProfile

internal class OpenFollowersAction(
    private val onOpenFollowers: (Long) -> Unit,
    private val profile: UserProfile
) : () -> Unit {
    override fun invoke() {
        onOpenFollowers(profile.id)
    }
}
