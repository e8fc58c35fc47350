/*
 * Renders the feed's paging footer inside a lazy list item: a spinner while isLoadingMore is true,
 * otherwise a button that calls loadMore on the given scope. The footer holds no state of its own;
 * every MutableState it receives is passed on to loadMore unchanged. hasMore is never checked
 * here, so whether the footer appears at all depends on its caller.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.PostItem

@Composable
internal fun LazyItemScope.LoadMoreFooter(
    isLoadingMore: MutableState<Boolean>,
    scope: CoroutineScope,
    posts: MutableState<List<PostItem>>,
    hasMore: MutableState<Boolean>,
    repository: SellaVikRepository,
    onShowMessage: (String) -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Reading isLoadingMore.value subscribes this composable, so it swaps between spinner and
        // button whenever the flag changes.
        if (isLoadingMore.value) {
            CircularProgressIndicator()
        } else {
            // The button only exists while the flag is false, so no second load can start from
            // this footer while it is set.
            OutlinedButton(
                onClick = {
                    scope.loadMore(
                        posts = posts,
                        isLoadingMore = isLoadingMore,
                        hasMore = hasMore,
                        repository = repository,
                        onShowMessage = onShowMessage,
                    )
                },
            ) {
                Text("Ещё")
            }
        }
    }
}
