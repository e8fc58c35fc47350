/*
 * Exposes user blocking as a (Long) callback; each call launches a coroutine that asks the
 * repository to block the author and, on success, prunes the shared posts state and shows the
 * returned text.
 */
package ru.sellavik.app.ui.screens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.PostItem

internal class BlockUserLauncher(
    private val scope: CoroutineScope,
    private val repository: SellaVikRepository,
    private val onShowMessage: (String) -> Unit,
    private val posts: androidx.compose.runtime.MutableState<List<PostItem>>,
) : (Long) -> Unit {
    override fun invoke(authorId: Long) {
        scope.launch {
            val r = repository.blockUser(authorId)
            if (r.isSuccess) {
                // Drop every post of the blocked author from the feed.
                val list = posts.value.filter { p -> p.userId != authorId }
                // Assigning a new list to the MutableState is what notifies composables reading
                // posts, so the feed redraws without the blocked author.
                posts.value = list
                // getOrThrow is reached only after isSuccess, so it returns the message rather
                // than throwing.
                onShowMessage(r.getOrThrow())
            }
            r.exceptionOrNull()?.let { onShowMessage(it.message ?: "Ошибка") }
        }
    }
}
