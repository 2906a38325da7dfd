/*
 * Renders the retention card body as a row showing the current retention setting and a destructive
 * clear-archive button. Neither acts directly. Each only sets a caller-owned flag,
 * showRetentionDialog or confirmClear, so the caller's dialogs do the actual work.
 */
package io.ellelio.notifvault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

/** Body of the retention card in [SettingsScreen]. */
@Composable
internal fun ColumnScope.RetentionContent(
    retention: State<Int>,
    showRetentionDialog: MutableState<Boolean>,
    total: State<Int>,
    confirmClear: MutableState<Boolean>,
) {
    RetentionRow(
        currentSetting = retention.value,
        onClick = { showRetentionDialog.value = true },
    )

    // Clearing only raises a confirmation flag, and the button is disabled when total is 0. The
    // error color marks the action as destructive.
    OutlinedButton(
        onClick = { confirmClear.value = true },
        enabled = total.value > 0,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
    ) { Text("Gesamtes Archiv löschen") }
}
