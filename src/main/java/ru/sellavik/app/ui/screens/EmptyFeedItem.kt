/*
 * Shows the empty-feed placeholder as a lazy-list item: a centered message and an outlined button
 * that runs loadInitial again. The class has no logic of its own. It keeps the screen's shared
 * states, the repository, the coroutine scope and the unauthorized callback only so the button can
 * pass them all to loadInitial.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.PostItem
import ru.sellavik.app.data.SwiftUser

/**
 * The MutableState fields are references, not copies. Anything loadInitial writes to them is seen
 * by every composable that reads the same state objects.
 */
class EmptyFeedItem(
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val repository: SellaVikRepository,
    private val errorText: MutableState<String?>,
    private val swifts: MutableState<List<SwiftUser>>,
    private val posts: MutableState<List<PostItem>>,
    private val hasMore: MutableState<Boolean>,
    private val onUnauthorized: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // In Russian, the message says the feed is empty for now and suggests following
            // authors or creating a first post.
            Text(
                "Лента пока пуста. Подпишитесь на авторов или создайте первый пост!",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(12.dp))
            // The button's label comes from the content slot that feedRetryButtonContent returns. Each
            // click starts a new loadInitial call with the same arguments.
            OutlinedButton(
                onClick = {
                    loadInitial(scope, isLoading, repository, errorText, swifts, posts, hasMore, onUnauthorized)
                },
                content = feedRetryButtonContent(),
            )
        }
    }
}
