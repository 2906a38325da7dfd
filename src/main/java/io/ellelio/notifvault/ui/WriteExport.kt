/*
 * Streams DAO data to the URI through VaultTransfer.export and returns its Int result, which
 * exportToTarget reports as the message count.
 */
package io.ellelio.notifvault.ui

import android.net.Uri
import io.ellelio.notifvault.util.VaultFormat
import io.ellelio.notifvault.util.VaultTransfer

internal suspend fun writeExport(
    model: VaultViewModel,
    uri: Uri,
    format: VaultFormat,
    pass: CharArray?,
): Int {
    // Mode "wt" truncates existing content; a null stream becomes an IllegalStateException via
    // error.
    val out = model.resolver.openOutputStream(uri, "wt")
        ?: error("Datei konnte nicht geschrieben werden")
    return out.use { stream ->
        VaultTransfer.export(model.dao, stream, format, pass, model.dao.countNow())
    }
}
