/*
 * Renders a small label with the number of search results. It adds a plus sign when the list is
 * exactly full.
 */
package io.ellelio.notifvault.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import io.ellelio.notifvault.data.CapturedMessage

/**
 * Only the size of the result list drives the label; the messages themselves are never read.
 */
internal class ResultCountHeader(
    private val results: List<CapturedMessage>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A full page of 500 results means there may be more matches.
        val moreSuffix = if (results.size == 500) "+" else ""
        // For example, 42 results show "42 Treffer" and exactly 500 show "500 Treffer+".
        Text(
            "${results.size} Treffer$moreSuffix",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
