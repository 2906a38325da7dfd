/*
 * Exposes a Preferences flow as a Long last-capture flow, and each emission passes through the
 * matching collector.
 */
package io.ellelio.notifvault.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsStoreLastCaptureFlow(
  private val flow: Flow<Preferences>,
  private val store: SettingsStore,
) : Flow<Long> {
  override suspend fun collect(collector: FlowCollector<Long>) {
    // Errors from the source flow reach the caller unchanged.
    flow.collect(SettingsStoreLastCaptureCollector(collector, store))
  }
}
