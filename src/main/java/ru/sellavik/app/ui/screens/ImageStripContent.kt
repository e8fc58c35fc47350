/*
 * Fills a lazy row with 110 dp thumbnails, one per URI in the shared image list. Each thumbnail is
 * cropped with rounded corners and has a small close button that removes its URI. Removal writes a
 * new list to the state, and the row is rebuilt from that new value.
 */
package ru.sellavik.app.ui.screens

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

class ImageStripContent(private val imageUris: MutableState<List<Uri>>) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        // Reading the list once means every item index points into the same snapshot that sized
        // the row, even if the state changes before items compose.
        val list = imageUris.value
        lazyRow.items(list.size) { idx ->
            val uri = list[idx]
            Box(modifier = Modifier.size(110.dp)) {
                AsyncImage(
                    model = uri,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.Crop
                )
                // Each button gets its own action bound to this item's URI, so removal targets the
                // URI and not the position.
                IconButton(
                    onClick = RemoveImageAction(uri, imageUris),
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                        .size(24.dp)
                        .background(Color.Black.copy(alpha = 0.6f), CircleShape)
                ) { Icon(Icons.Default.Close, "Убрать фото", Modifier.size(12.dp), tint = Color.White) }
            }
        }
    }
}
