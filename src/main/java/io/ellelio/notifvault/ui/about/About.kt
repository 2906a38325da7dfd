package io.ellelio.notifvault.ui.about

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import io.ellelio.notifvault.R
import io.ellelio.notifvault.ui.ToggleRow
import io.ellelio.notifvault.ui.theme.ThemeMode

private fun openLink(context: Context, url: String, onFailure: () -> Unit) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
        onFailure()
    }
}

@Composable
fun AboutSection(onNoBrowser: () -> Unit) {
    val context = LocalContext.current
    val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
    Text("${context.getString(R.string.app_name)} $version", style = MaterialTheme.typography.titleMedium)
    Text(
        "Bewahrt Chatnachrichten aus Benachrichtigungen verschlüsselt auf dem Gerät auf.",
        style = MaterialTheme.typography.bodySmall,
    )
    TextButton(onClick = { openLink(context, context.getString(R.string.about_url), onNoBrowser) }) { Text("Webseite öffnen") }
}

@Composable
fun UpdateSection(onFailure: () -> Unit) {
    val context = LocalContext.current
    TextButton(onClick = { openLink(context, context.getString(R.string.store_url, context.packageName), onFailure) }) {
        Text("Nach Updates suchen")
    }
}

@Composable
fun AppearanceSection(mode: ThemeMode, dynamicColor: Boolean, onMode: (ThemeMode) -> Unit, onDynamic: (Boolean) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ThemeMode.entries.forEach { FilterChip(selected = it == mode, onClick = { onMode(it) }, label = { Text(it.label) }) }
    }
    ToggleRow("Dynamische Farben (ab Android 12)", dynamicColor, onDynamic)
}
