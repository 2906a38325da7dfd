/*
 * Renders the auto-start toggle and its explanation. Only while auto-start is on, it also shows
 * the watchdog's last run, an overdue warning and a battery-exemption button. The overdue state
 * compares the passed timestamp with the wall clock, read during composition, so it refreshes only
 * when the card recomposes.
 */
package io.ellelio.notifvault.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import io.ellelio.notifvault.service.WatchdogPolicy
import io.ellelio.notifvault.util.PermissionUtils

@Composable
internal fun ColumnScope.AutoStartCard(
    vm: VaultViewModel,
    context: Context,
    autoStart: Boolean,
    lastWatchdog: Long,
    batteryExempt: Boolean,
) {
    ToggleRow("Nach Neustart automatisch starten", autoStart) { vm.setAutoStart(it) }
    Text(
        "Verbindet die Erfassung nach einem Neustart, nach einem App-Update und alle 15 Minuten " +
            "neu. Android trennt den Dienst sonst still \u2014 und meldet das nicht.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    if (autoStart) {
        // WatchdogPolicy makes the overdue decision. The card only decides whether to show the red
        // warning below.
        val overdue = WatchdogPolicy.isWatchdogOverdue(lastWatchdog, System.currentTimeMillis())
        Text(
            "Letzte Prüfung: " + formatRelativeSince(lastWatchdog),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The overdue warning and the exemption button are independent. An exempt device can still
        // be overdue and will show the warning without a button.
        if (overdue) {
            Text(
                "Die Prüfung läuft seit Stunden nicht mehr — das Energiesparen hält die App an. " +
                    "Nimm sie davon aus, sonst kann auch die Erfassung nicht zurückkommen.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
        // The button disappears once batteryExempt is true. The request itself is handed to
        // PermissionUtils with the passed context.
        if (!batteryExempt) {
            TextButton(
                onClick = { PermissionUtils.requestIgnoreBatteryOptimizations(context) },
            ) { Text("Vom Energiesparen ausnehmen") }
        }
    }
}
