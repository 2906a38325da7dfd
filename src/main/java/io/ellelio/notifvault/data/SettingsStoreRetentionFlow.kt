/*
 * Exposes a Preferences flow as an Int retention flow, mapping every emission through the matching
 * collector.
 */
package io.ellelio.notifvault.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsStoreRetentionFlow(
  private val flow: Flow<Preferences>,
  private val store: SettingsStore,
) : Flow<Int> {
  override suspend fun collect(collector: FlowCollector<Int>) {
    // Values arrive in the same order the source emits them.
    flow.collect(SettingsStoreRetentionCollector(collector, store))
  }
}
