/*
 * Renders the biometric-lock toggle, which shows the biometric state and sends changes to
 * vm.setBiometric, followed by a small note in the secondary color.
 */
package io.ellelio.notifvault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class BiometricSettingsContent(
    private val vm: VaultViewModel,
    private val biometric: State<Boolean>,
) {
  @Composable
  operator fun invoke(scope: ColumnScope) {
    ToggleRow("App mit Biometrie sperren", biometric.value, vm::setBiometric)

    // The note is fixed text and does not depend on the toggle's state.
    Text(text="Daten liegen verschlüsselt (SQLCipher / AES-256) lokal auf dem Gerät.",
    color=MaterialTheme.colorScheme.secondary,style=MaterialTheme.typography.bodySmall)
  }
}
