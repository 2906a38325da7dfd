/*
 * Delegates to VaultTransfer.preview with a lambda that opens the URI's stream, returning the
 * preview paired with the message list.
 */
package io.ellelio.notifvault.ui

import android.net.Uri
import io.ellelio.notifvault.data.CapturedMessage
import io.ellelio.notifvault.util.VaultFormat
import io.ellelio.notifvault.util.VaultTransfer

internal suspend fun preparePreview(
    model: VaultViewModel,
    format: VaultFormat,
    pass: CharArray?,
    uri: Uri,
): Pair<VaultTransfer.Preview, List<CapturedMessage>> =
    VaultTransfer.preview(format, { model.openImport(uri) }, pass)
