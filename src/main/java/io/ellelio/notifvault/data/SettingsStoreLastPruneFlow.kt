/*
 * Exposes a Preferences flow as a Long last-prune flow, mapping every emission through the
 * matching collector.
 */
package io.ellelio.notifvault.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsStoreLastPruneFlow(
  private val flow: Flow<Preferences>,
  private val store: SettingsStore,
) : Flow<Long> {
  override suspend fun collect(collector: FlowCollector<Long>) {
    // A new mapping collector is built for each collect call.
    flow.collect(SettingsStoreLastPruneCollector(collector, store))
  }
}
