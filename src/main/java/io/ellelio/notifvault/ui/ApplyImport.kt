/*
 * Imports already-previewed messages by passing VaultTransfer a lambda that opens a fresh stream
 * on the URI whenever invoked, plus a sink that stores them via importBackupTransfer.
 */
package io.ellelio.notifvault.ui

import android.net.Uri
import io.ellelio.notifvault.data.CapturedMessage
import io.ellelio.notifvault.util.VaultTransfer

internal suspend fun applyImport(
    preview: VaultTransfer.Preview,
    messages: List<CapturedMessage>,
    model: VaultViewModel,
    uri: Uri,
): VaultTransfer.Result =
    VaultTransfer.apply(preview.format, { model.openImport(uri) }, messages) { msgs -> importBackupTransfer(model, msgs) }
