/*
 * Draws one animated search-result entry, picked by position from a shared result list. It passes
 * the query on to the row and, on click, forwards the message's conversation key and package name.
 */
package io.ellelio.notifvault.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import io.ellelio.notifvault.data.CapturedMessage
import io.ellelio.notifvault.ui.theme.Motion

/**
 * Renders one search result row followed by a divider; clicking the row opens
 * the message's conversation.
 */
internal class SearchResultItem(
    private val results: List<CapturedMessage>,
    private val query: String,
    private val onOpen: (conversationKey: String, packageName: String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index comes from the lazy list and must be within results, or this throws.
        val message = results[index]
        // animateItem is called through the item scope, so rows fade and slide when the list
        // changes.
        Column(
            modifier =
                with(scope) { Modifier.animateItem(
                    fadeInSpec = Motion.effects(),
                    placementSpec = Motion.spatial(),
                    fadeOutSpec = Motion.effects(),
                ) },
        ) {
            SearchResultRow(
                message = message,
                query = query,
                onClick = { onOpen(message.conversationKey, message.packageName) },
            )
            // Every row, including the last, gets this divider at 40% opacity.
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
        }
    }
}
