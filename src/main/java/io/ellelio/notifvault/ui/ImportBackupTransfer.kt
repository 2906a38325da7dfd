/*
 * Converts the pair returned by importBackup into a VaultTransfer.Result, keeping the pair's
 * order: first component n, second s.
 */
package io.ellelio.notifvault.ui

import io.ellelio.notifvault.data.CapturedMessage
import io.ellelio.notifvault.util.VaultTransfer

internal suspend fun importBackupTransfer(model: VaultViewModel, msgs: List<CapturedMessage>):
    VaultTransfer.Result = model.importBackup(msgs).let { (n, s) -> VaultTransfer.Result(n, s) }
