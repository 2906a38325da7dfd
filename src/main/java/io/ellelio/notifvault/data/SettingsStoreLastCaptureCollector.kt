/*
 * Turns each Preferences snapshot into the last-capture Long for a downstream collector.
 */
package io.ellelio.notifvault.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsStoreLastCaptureCollector(
  private val collector: FlowCollector<Long>,
  private val store: SettingsStore,
) : FlowCollector<Preferences> {
  override suspend fun emit(preferences: Preferences) {
    // An unset key emits 0L rather than null.
    collector.emit(preferences[store.lastCaptureKey] ?: 0L)
  }
}
