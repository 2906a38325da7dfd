/*
 * Exposes a Preferences flow as an Int noise-cleanup flow, mapping every emission through the
 * matching collector.
 */
package io.ellelio.notifvault.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsStoreNoiseCleanupFlow(
  private val flow: Flow<Preferences>,
  private val store: SettingsStore,
) : Flow<Int> {
  override suspend fun collect(collector: FlowCollector<Int>) {
    // Every snapshot is forwarded, including repeats of the same value.
    flow.collect(SettingsStoreNoiseCleanupCollector(collector, store))
  }
}
