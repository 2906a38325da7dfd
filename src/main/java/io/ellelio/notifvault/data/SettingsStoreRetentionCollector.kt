/*
 * Turns each Preferences snapshot into the retention Int for a downstream collector.
 */
package io.ellelio.notifvault.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsStoreRetentionCollector(
  private val collector: FlowCollector<Int>,
  private val store: SettingsStore,
) : FlowCollector<Preferences> {
  override suspend fun emit(preferences: Preferences) {
    // An unset key emits 0 instead of null.
    collector.emit(preferences[store.retentionKey] ?: 0)
  }
}
