/*
 * Exposes a Preferences flow as a Boolean auto-start flow, reading the key each time a snapshot
 * arrives.
 */
package io.ellelio.notifvault.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsStoreAutoStartFlow(
  private val flow: Flow<Preferences>,
  private val store: SettingsStore,
) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    // Each collect call wraps the caller's collector in a new mapping collector.
    flow.collect(SettingsStoreAutoStartCollector(collector, store))
  }
}
