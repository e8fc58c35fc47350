/*
 * The feed's stories row: first the button that adds one's own story, then one avatar per account
 * with stories. Tapping an account opens the viewer at its index in swifts.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ru.sellavik.app.data.SwiftUser
import ru.sellavik.app.data.resolveMediaUrl
import ru.sellavik.app.ui.theme.BrandBlue

/**
 * The add cell and the account cells share one LazyRow with 6 dp gaps, so they scroll together;
 * the divider is emitted after the LazyRow, so it sits under the bar and does not scroll.
 */
@Composable
fun StoriesBar(
    myAvatar: String?,
    swifts: List<SwiftUser>,
    onAddSwift: () -> Unit,
    onViewSwift: (Int) -> Unit,
) {
    // entry is built once per composition from swifts and onViewSwift, and each account cell calls
    // it with its own item scope and index.
    val entry = StoriesBarItemContent(swifts, onViewSwift)
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The add cell uses a constant key, and every account key carries the "swift_" prefix, so
        // no account id can match the add cell's key.
        item(key = "add_swift") {
            Column(
                modifier = Modifier.width(68.dp).clickable(onClick = onAddSwift),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // BottomEnd alignment puts the 20 dp plus badge over the lower-right corner of the
                // 60 dp avatar.
                Box(contentAlignment = Alignment.BottomEnd) {
                    // The surfaceVariant background fills the clipped circle behind the image, so
                    // the slot still shows as a circle while no image is drawn.
                    AsyncImage(
                        model = resolveMediaUrl(myAvatar),
                        contentDescription = null,
                        modifier = Modifier
                            .size(60.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.surfaceVariant),
                        contentScale = ContentScale.Crop
                    )
                    Icon(
                        Icons.Filled.Add,
                        contentDescription = "Добавить историю",
                        modifier = Modifier.size(20.dp).clip(CircleShape).background(BrandBlue),
                        tint = Color.White
                    )
                }
                Spacer(Modifier.height(4.dp))
                Text("Ваша история", fontSize = 11.sp, maxLines = 1)
            }
        }
        // index is the position in swifts, not in the row, so the first account gets 0 even though
        // it is the second cell. Keys come from account ids, and LazyRow rejects duplicate keys,
        // so ids in swifts must be distinct.
        items(swifts.size, key = { "swift_${swifts[it].id}" }) { index -> entry(this, index) }
    }
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
}
