/*
 * Renders the trailing actions of the profile top bar from the state held in TopAppBarActions. The
 * invoke extension reads that state inside the bar's RowScope and picks one of three layouts:
 * bookmark and settings buttons, an overflow menu, or nothing. The caller owns the menuExpanded
 * and showReportDialog holders, and the menu handlers receive them.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.BookmarksIcon
import ru.sellavik.app.SettingsIcon

// Actions shown in the profile top app bar: own profile gets bookmarks/settings, others get an overflow menu.
internal class TopAppBarActions(
    val isOwnProfile: Boolean,
    val onOpenBookmarks: () -> Unit,
    val onOpenSettings: () -> Unit,
    val resolvedUserId: Long,
    val menuExpanded: MutableState<Boolean>,
    val showReportDialog: MutableState<Boolean>,
    val scope: CoroutineScope,
    val repository: SellaVikRepository,
    val onShowMessage: (String) -> Unit,
)

@Composable
internal operator fun TopAppBarActions.invoke(topAppBar: RowScope) {
    /**
     * with(topAppBar) brings the RowScope receiver into scope for the buttons below.
     */
    with(topAppBar) {
        if (isOwnProfile) {
            IconButton(onClick = onOpenBookmarks, content = BookmarksIcon)
            IconButton(onClick = onOpenSettings, content = SettingsIcon)
        } else if (resolvedUserId > 0L) {
            // This branch runs only for another user's profile with a positive id, so an id of 0
            // or less shows no actions at all.
            Box(modifier = Modifier) {
                // remember without keys keeps the first handler instance across recompositions.
                IconButton(onClick = remember { ExpandMenuAction(menuExpanded) }) { moreIcon() }
                // Reading menuExpanded.value here makes the menu recompose whenever the flag
                // changes.
                DropdownMenu(
                    expanded = menuExpanded.value,
                    onDismissRequest = remember { CollapseMenuAction(menuExpanded) },
                ) {
                    DropdownMenuItem(
                        text = reportItem,
                        onClick = remember { ReportMenuAction(menuExpanded, showReportDialog) },
                    )
                    // This handler is not remembered, so each recomposition builds a new one with
                    // the current scope, repository, resolvedUserId and callback.
                    DropdownMenuItem(
                        text = shareItem,
                        onClick = BlockUserAction(scope, menuExpanded, repository, resolvedUserId, onShowMessage),
                    )
                }
            }
        }
    }
}

@Composable
private fun moreIcon() {
    Icon(Icons.Filled.MoreVert, contentDescription = "Ещё")
}

private val reportItem: @Composable () -> Unit = { Text("Пожаловаться") }

/** The menu item that blocks the user. */
private val shareItem: @Composable () -> Unit = { Text("Заблокировать") }
