/*
 * Runs the export on the IO dispatcher, then clears the passphrase, deletes the target file on
 * failure and writes a status message into the transfer state.
 */
package io.ellelio.notifvault.ui

import android.net.Uri
import io.ellelio.notifvault.util.VaultFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes the export and converts failures/success into a user-facing status message. */
internal suspend fun exportToTarget(
    model: VaultViewModel,
    uri: Uri,
    format: VaultFormat,
    pass: CharArray?,
) {
    val result = runCatching { withContext(Dispatchers.IO) { writeExport(model, uri, format, pass) } }
    // Runs after both success and failure, so the caller's passphrase array is overwritten either
    // way.
    pass?.fill(' ')
    // A failed write can leave a partial file at the target, so it is removed.
    if (result.isFailure) model.deleteQuietly(uri)
    val failure = result.exceptionOrNull()
    val message = failure?.let { "Export fehlgeschlagen: ${it.message}" }
        ?: result.getOrThrow().let { n ->
            if (format.encrypted) "$n Nachrichten verschlüsselt exportiert. Passphrase gut aufbewahren — ohne sie ist die Datei wertlos."
            else "$n Nachrichten als ${format.extension.uppercase()} exportiert. Die Datei ist unverschlüsselt und im Klartext lesbar."
        }
    // Setting working to false here ends the busy state whatever the outcome.
    model._transfer.value =
        model._transfer.value.copy(working = false, message = message)
}
