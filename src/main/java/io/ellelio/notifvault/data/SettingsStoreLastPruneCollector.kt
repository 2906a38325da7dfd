/*
 * Turns each Preferences snapshot into the last-prune Long for a downstream collector.
 */
package io.ellelio.notifvault.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsStoreLastPruneCollector(
  private val collector: FlowCollector<Long>,
  private val store: SettingsStore,
) : FlowCollector<Preferences> {
  override suspend fun emit(preferences: Preferences) {
    // With the key unset, 0L is emitted.
    collector.emit(preferences[store.lastPruneKey] ?: 0L)
  }
}
