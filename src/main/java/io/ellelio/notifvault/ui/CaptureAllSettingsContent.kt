/*
 * Renders the capture-all toggle and, while it is off, the monitored-apps picker, which expands
 * and fades in or out with the shared Motion specs as the captureAll state changes.
 */
package io.ellelio.notifvault.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import io.ellelio.notifvault.ui.theme.Motion

internal class CaptureAllSettingsContent(
    private val vm: VaultViewModel,
    private val captureAll: State<Boolean>,
    private val monitored: State<Set<String>>,
) {
  @Composable
  operator fun invoke(scope: ColumnScope) {
    // Read once into a local that shadows the field, so the toggle and the visibility check use
    // the same value.
    val captureAll = this.captureAll.value
    ToggleRow("Alle Apps erfassen", captureAll, { vm.setCaptureAll(it) })

    // The selection of monitored apps only matters while not every app is captured
    scope.AnimatedVisibility(
      visible = !captureAll,
      enter = expandVertically(Motion.spatial()) + fadeIn(Motion.effects()),
      exit = shrinkVertically(Motion.spatial()) + fadeOut(Motion.effects()),
    ) {
      // Built anew on each composition of this block and invoked at once with the animation's
      // content scope.
      MonitoredAppsContent(monitored, vm)(this)
    }
  }
}
