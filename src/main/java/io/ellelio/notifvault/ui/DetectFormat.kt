/*
 * Detects the import format from a single read of up to 64 leading bytes, closing the stream
 * after; a read of -1 or 0 bytes yields an empty array.
 */
package io.ellelio.notifvault.ui

import android.net.Uri
import io.ellelio.notifvault.util.VaultFormat

internal suspend fun detectFormat(model: VaultViewModel, uri: Uri): VaultFormat =
    model.openImport(uri).use { stream ->
        val head = ByteArray(64)
        val read = stream.read(head)
        VaultFormat.detect(if (read <= 0) ByteArray(0) else head.copyOf(read))
    }
