/*
 * Turns each Preferences snapshot into the noise-cleanup Int for a downstream collector.
 */
package io.ellelio.notifvault.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsStoreNoiseCleanupCollector(
  private val collector: FlowCollector<Int>,
  private val store: SettingsStore,
) : FlowCollector<Preferences> {
  override suspend fun emit(preferences: Preferences) {
    // An unset key emits 0, so readers never see null.
    collector.emit(preferences[store.noiseCleanupKey] ?: 0)
  }
}
