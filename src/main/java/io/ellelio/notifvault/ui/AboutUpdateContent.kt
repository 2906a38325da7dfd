/*
 * Fills the update card with UpdateSection and turns a failed browser launch into a user message
 * through the view model.
 */
package io.ellelio.notifvault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import io.ellelio.notifvault.ui.about.UpdateSection

/** Body of the update card in [SettingsScreen]. */
@Composable
internal fun ColumnScope.AboutUpdateContent(vm: VaultViewModel) {
    UpdateSection(
        onFailure = { vm.showMessage("Kein Browser gefunden.") },
    )
}
