/*
 * Turns each Preferences snapshot into the auto-start flag for a downstream Boolean collector.
 */
package io.ellelio.notifvault.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsStoreAutoStartCollector(
  private val collector: FlowCollector<Boolean>,
  private val store: SettingsStore,
) : FlowCollector<Preferences> {
  override suspend fun emit(preferences: Preferences) {
    // With the key unset, true is emitted, so auto-start reads as on by default.
    collector.emit(preferences[store.autoStartKey] ?: true)
  }
}
