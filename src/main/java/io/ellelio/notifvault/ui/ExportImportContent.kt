/*
 * Renders the export/import card body, made of a short explanation, a progress line while busy,
 * and the export and import buttons. The buttons start no work themselves. Export only sets the
 * caller-owned exportFormatDialog flag, and import launches the picker the caller supplies, whose
 * result handling lives with that launcher. The busy flag, also owned by the caller, disables both
 * buttons while work runs.
 */
package io.ellelio.notifvault.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import io.ellelio.notifvault.ui.theme.Motion

/** Body of the export/import card in [SettingsScreen]. */
@Composable
internal fun ColumnScope.ExportImportContent(
    busy: Boolean,
    exportFormatDialog: MutableState<Boolean>,
    importPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    vm: VaultViewModel,
    total: State<Int>,
) {
    Text(
        "Das ganze Archiv als Datei sichern und wieder einlesen. Verschlüsselung ist optional — " +
            "verschlüsselt (.kpvault) ist die Datei ohne Passphrase wertlos, JSON und CSV sind lesbar " +
            "und lassen sich genauso zurückspielen. Gespeicherte Bilder bleiben auf dem Gerät und " +
            "sind nicht Teil des Exports.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // The progress line expands and fades in when busy becomes true, and shrinks and fades out
    // when it turns false, using the shared Motion specs.
    AnimatedVisibility(
        visible = busy,
        enter = expandVertically(animationSpec = Motion.spatial()) + fadeIn(Motion.effects()),
        exit = shrinkVertically(animationSpec = Motion.spatial()) + fadeOut(Motion.effects()),
    ) {
        SettingsProgress("Arbeite ...")
    }
    // Export needs something to write: with total at 0 the button stays disabled even when idle.
    Button(
        onClick = { exportFormatDialog.value = true },
        enabled = total.value > 0 && !busy,
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Exportieren") }
    OutlinedButton(
        onClick = {
            // Devices without a document picker make launch() throw.
            runCatching { importPicker.launch(arrayOf("*/*")) }
                .onFailure { vm.showMessage("Kein Dateiauswahl-Dialog verfügbar.") }
        },
        enabled = !busy,
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Importieren") }
    // The secondary color sets this note about import behavior apart from the general description
    // above.
    Text(
        "Ein Import fügt nur hinzu: bereits vorhandene Nachrichten bleiben unverändert, " +
            "dieselbe Datei zweimal einzulesen ändert nichts.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.secondary,
    )
}
