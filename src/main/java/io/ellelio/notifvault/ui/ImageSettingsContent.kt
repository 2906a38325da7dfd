/*
 * Renders the image settings: a toggle bound to captureImages that calls vm.setCaptureImages, an
 * explanatory note, a summary built from the image count and byte states, and a delete button. The
 * button never deletes anything itself and only sets confirmDropImages to true.
 */
package io.ellelio.notifvault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class ImageSettingsContent(
    private val vm: VaultViewModel,
    private val captureImages: State<Boolean>,
    private val imageCount: State<Int>,
    private val imageBytes: State<Long>,
    private val confirmDropImages: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(scope: ColumnScope) {
    ToggleRow("Bilder aus Benachrichtigungen sichern", captureImages.value, vm::setCaptureImages)

    Text(text="Kommentare unter Bildern werden immer gesichert — sie sind der Nachrichtentext."

    + " Zusätzlich lässt sich die Bildvorschau speichern, die die Benachrichtigung mitbringt."

    + " Das ist nicht das Original aus WhatsApp, sondern die kleinere Vorschau;"

    + " an die Originaldatei kommt keine App heran.",
    color=MaterialTheme.colorScheme.onSurfaceVariant,
    style=MaterialTheme.typography.bodySmall)

    // Read once so the summary text and the button condition agree.
    val count = imageCount.value

    // For example, count 1 gives "1 Bild · …" and count 3 gives "3 Bilder · …", each followed by
    // formatBytes of the total; a count of zero skips formatting and shows the empty message.
    Text(text=if (count == 0) "Keine Bilder gespeichert." else "$count Bild" + (if (count == 1) "" else "er") + " · " + formatBytes(imageBytes.value) + " (verschlüsselt in der Datenbank)",
    color=MaterialTheme.colorScheme.onSurfaceVariant,style=MaterialTheme.typography.bodySmall)

    // With no stored images the button is left out.
    if (count > 0) {
      // Only asks for confirmation; the images are dropped once the dialog is confirmed
      TextButton(onClick = { confirmDropImages.value = true }) {
        Text("Gespeicherte Bilder löschen")
      }
    }
  }
}
