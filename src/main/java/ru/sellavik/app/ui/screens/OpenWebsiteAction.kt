/*
 * Click handler that opens the profile's website through an ACTION_VIEW intent.
 */
package ru.sellavik.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import ru.sellavik.app.data.UserProfile

internal class OpenWebsiteAction(
    private val scope: RowScope,
    private val context: Context,
    private val profile: UserProfile
) : () -> Unit {
    override fun invoke() {
        // Failures (no browser, malformed address) are ignored
        runCatching {
            // If no activity handles the parsed address, for example one without a scheme,
            // startActivity throws and the click has no effect.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(profile.website)))
        }
    }
}
