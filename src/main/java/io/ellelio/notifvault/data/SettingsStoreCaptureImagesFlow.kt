/*
 * Exposes a Preferences flow as a Boolean capture-images flow by mapping every emission through
 * the matching collector.
 */
package io.ellelio.notifvault.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsStoreCaptureImagesFlow(
  private val flow: Flow<Preferences>,
  private val store: SettingsStore,
) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    // Collection suspends until the source flow completes or fails.
    flow.collect(SettingsStoreCaptureImagesCollector(collector, store))
  }
}
