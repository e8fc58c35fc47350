/*
 * Draws a bold, padded heading for the follow-request section inside a lazy list item, built from
 * a fixed label plus the current request count in parentheses.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.sellavik.app.data.PersonItem

@Composable
fun LazyItemScope.FollowRequestsHeader(
    followRequests: MutableState<List<PersonItem>>,
) {
    // Reading followRequests.value here makes the heading recompose when accept or ignore filters
    // the list, so with three requests the label ends in (3).
    val text =
        "\u0417\u0430\u044f\u0432\u043a\u0438 \u043d\u0430 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0443 (" + followRequests.value.size + ")"
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        fontWeight = FontWeight.Bold,
    )
}
