/*
 * Builds one toggle per known messenger, each showing and editing whether its package is in the
 * monitored set. The list is wrapped in a callable class so CaptureAllSettingsContent can pass it
 * as animated-visibility content. Each change copies the current set, adds or removes one package,
 * and hands the whole new set to the view model.
 */
package io.ellelio.notifvault.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import io.ellelio.notifvault.data.SettingsStore

@Composable
private fun AnimatedVisibilityScope.MessengerToggle(vm: VaultViewModel, monitored: State<Set<String>>) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Toggles appear in the order of KNOWN_MESSENGERS. Each entry splits into a package name
        // and a display label.
        SettingsStore.KNOWN_MESSENGERS.forEach { (pkg, label) ->
            ToggleRow(
                label = label,
                checked = pkg in monitored.value,
                onChange = { on ->
                    // Read the current set at click time.
                    val next = monitored.value.toMutableSet()
                    if (on) {
                        // Because it is a set, adding an already monitored package or removing an
                        // absent one leaves it unchanged.
                        next.add(pkg)
                    } else {
                        next.remove(pkg)
                    }
                    vm.setMonitored(next)
                },
            )
        }
    }
}

/** The monitored-apps list that [CaptureAllSettingsContent] shows while capture-all is off. */
internal class MonitoredAppsContent(
    private val monitored: State<Set<String>>,
    private val vm: VaultViewModel,
) {
  /**
   * The list is bound as an extension to whichever visibility scope the caller passes in.
   */
  @Composable
  operator fun invoke(scope: AnimatedVisibilityScope) = scope.MessengerToggle(vm, monitored)
}
