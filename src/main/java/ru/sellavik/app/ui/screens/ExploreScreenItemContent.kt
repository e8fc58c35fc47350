/*
 * Draws one hashtag row of a lazy list for a given index. It casts the element to HashtagItem and
 * shows a clickable row with a tag icon, the hashtag and its post total, followed by a divider.
 * The screen's shared mutable states and repository are held only to be passed, unchanged, into
 * the click handler built for each row, so a tap works on the same query, tab, loading, error and
 * result states the screen reads.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.sellavik.app.data.HashtagItem
import ru.sellavik.app.data.PersonItem
import ru.sellavik.app.data.PostItem
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.ui.theme.BrandBlue

class ExploreScreenItemContent(
    private val items: List<@JvmSuppressWildcards Any?>,
    private val query: MutableState<String>,
    private val tabIndex: MutableIntState,
    private val scope: CoroutineScope,
    private val repository: SellaVikRepository,
    private val isLoading: MutableState<Boolean>,
    private val hasSearched: MutableState<Boolean>,
    private val errorText: MutableState<String>,
    private val posts: MutableState<List<PostItem>>,
    private val people: MutableState<List<PersonItem>>,
    private val hashtags: MutableState<List<HashtagItem>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every element of items must be a HashtagItem, and index must lie within items; otherwise
        // the lookup or the cast throws.
        val item = items[index] as HashtagItem

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = HashtagSearchClick(
                        tag = item,
                        query = query,
                        tabIndex = tabIndex,
                        scope = this.scope,
                        repository = repository,
                        isLoading = isLoading,
                        hasSearched = hasSearched,
                        errorText = errorText,
                        posts = posts,
                        people = people,
                        hashtags = hashtags,
                    )
                )
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Default.Tag,
                contentDescription = null,
                tint = BrandBlue,
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets the text column take all the width left after the icon and the 12 dp
            // spacer.
            Column(modifier = Modifier.weight(1f)) {
                // Falls back to "#tag" when the display hashtag is blank
                Text(item.hashtag.ifBlank { "#${item.tag}" }, fontWeight = FontWeight.Bold)
                Text(
                    "Публикаций: ${item.total}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The divider is placed outside the Row, below it, so it spans the whole item and is not
        // part of the clickable area.
        HorizontalDivider(
            thickness = 0.8.dp,
            color = MaterialTheme.colorScheme.outlineVariant,
        )
    }
}
