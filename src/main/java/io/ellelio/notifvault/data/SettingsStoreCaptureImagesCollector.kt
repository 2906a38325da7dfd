/*
 * Turns each Preferences snapshot into the capture-images flag for a downstream Boolean collector.
 */
package io.ellelio.notifvault.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsStoreCaptureImagesCollector(
  private val collector: FlowCollector<Boolean>,
  private val store: SettingsStore,
) : FlowCollector<Preferences> {
  override suspend fun emit(preferences: Preferences) {
    // An unset key emits true, so image capture reads as on by default.
    collector.emit(preferences[store.captureImagesKey] ?: true)
  }
}
