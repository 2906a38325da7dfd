/*
 * Shows status rows for notification access and the capture service, plus the last capture time,
 * and offers a fix for whichever is broken. Missing access gives the first row a handler that
 * opens the system access settings. When access is granted but the service is disconnected, a
 * rebind button appears, and its result picks the message shown through the view model.
 */
package io.ellelio.notifvault.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import io.ellelio.notifvault.service.ListenerWatchdog
import io.ellelio.notifvault.util.PermissionUtils

@Composable
internal fun ColumnScope.StatusCard(
    vm: VaultViewModel,
    context: Context,
    hasAccess: Boolean,
    listenerConnected: Boolean,
    lastCapture: Long,
) {
    // onClick is null once access is granted, so only the missing case gets a handler.
    StatusRow(
        label = "Benachrichtigungszugriff",
        ok = hasAccess,
        text = if (hasAccess) "erteilt" else "fehlt",
        onClick = if (hasAccess) null else ({ PermissionUtils.openNotificationAccessSettings(context) }),
    )
    StatusRow(
        label = "Erfassungsdienst",
        ok = listenerConnected,
        text = if (listenerConnected) "verbunden" else "nicht verbunden",
    )
    Text(
        "Letzte Erfassung: " + formatLastCapture(lastCapture),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // Without access a rebind cannot bind the service, so the button appears only when access
    // exists but the listener is down.
    if (hasAccess && !listenerConnected) {
        // requestRebind's boolean selects the message. True only means the rebind was requested,
        // and the connection row changes later, once the system binds.
        TextButton(
            onClick = {
                val requested = ListenerWatchdog.requestRebind(context)
                vm.showMessage(
                    if (requested) {
                        "Neuverbindung angefordert. Der Status oben springt auf " +
                            "\u201everbunden\u201c, sobald das System den Dienst gebunden hat \u2014 das dauert einen Moment."
                    } else {
                        "Ohne Benachrichtigungszugriff kann der Dienst nicht verbunden werden."
                    }
                )
            }
        ) { Text("Verbindung neu anfordern") }
    }
}
