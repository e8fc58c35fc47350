/*
 * Draws one entry of a lazy stories row: the user at the given position becomes a circular avatar
 * inside a status ring, with a one-line name beneath. Tapping reports that same position through
 * onOpenUserStories, so callers must index the same list that was passed here.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import ru.sellavik.app.data.SwiftUser
import ru.sellavik.app.data.resolveMediaUrl
import ru.sellavik.app.ui.theme.BrandBlue

internal class StoriesBarItemContent(
    private val items: List<SwiftUser>,
    private val onOpenUserStories: (index: Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index falls outside items; the lazy list supplies the position it is
        // rendering.
        val user = items[index]
        // The brand color marks users with unseen stories; everyone else gets the theme's muted
        // outline color.
        val ringColor =
            if (user.hasUnseen) {
                BrandBlue
            } else {
                MaterialTheme.colorScheme.outlineVariant
            }
        Column(
            modifier =
                Modifier
                    .width(68.dp)
                    .clickable { onOpenUserStories(index) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier =
                    Modifier
                        .size(60.dp)
                        .clip(CircleShape)
                        .border(2.5.dp, ringColor, CircleShape)
                        .padding(3.dp),
            ) {
                // The avatar needs its own clip because the outer clip only bounds the box; the
                // background shows until the image draws.
                AsyncImage(
                    model = resolveMediaUrl(user.avatar),
                    contentDescription = user.name,
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentScale = ContentScale.Crop,
                )
            }
            Spacer(Modifier.height(4.dp))
            // Blank or whitespace-only names fall back to the username, cut to one line with an
            // ellipsis.
            Text(
                text = if (user.name.isBlank()) user.username else user.name,
                fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }

}
