/*
 * Places the about section in a settings column and turns its no-browser failure into a view-model
 * message.
 */
package io.ellelio.notifvault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import io.ellelio.notifvault.ui.about.AboutSection

@Composable
internal fun ColumnScope.AboutCard(vm: VaultViewModel) {
    AboutSection(
        onNoBrowser = { vm.showMessage("Kein Browser gefunden.") },
    )
}
