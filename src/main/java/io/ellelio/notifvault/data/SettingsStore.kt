package io.ellelio.notifvault.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import io.ellelio.notifvault.ui.theme.ThemeMode
import kotlinx.coroutines.flow.Flow
import java.util.WeakHashMap
import kotlinx.coroutines.flow.map

/** The app's settings, one DataStore per application. */
class SettingsStore private constructor(private val app: Context) {
    private val store: DataStore<Preferences> =
        PreferenceDataStoreFactory.create { app.preferencesDataStoreFile("settings") }

    val autoStartKey = booleanPreferencesKey("auto_start")
    val captureImagesKey = booleanPreferencesKey("capture_images")
    val lastCaptureKey = longPreferencesKey("last_capture")
    val lastPruneKey = longPreferencesKey("last_prune")
    val noiseCleanupKey = intPreferencesKey("noise_cleanup")
    val retentionKey = intPreferencesKey("retention_days")
    val themeModeKey = stringPreferencesKey("theme_mode")
    val dynamicColorKey = booleanPreferencesKey("dynamic_color")
    val biometricLockKey = booleanPreferencesKey("biometric_lock")
    val captureAllKey = booleanPreferencesKey("capture_all")
    val monitoredKey = stringSetPreferencesKey("monitored")
    val lastWatchdogKey = longPreferencesKey("last_watchdog")

    val autoStart: Flow<Boolean> = SettingsStoreAutoStartFlow(store.data, this)
    val captureImages: Flow<Boolean> = SettingsStoreCaptureImagesFlow(store.data, this)
    val lastCapture: Flow<Long> = SettingsStoreLastCaptureFlow(store.data, this)
    val lastPrune: Flow<Long> = SettingsStoreLastPruneFlow(store.data, this)
    val noiseCleanup: Flow<Int> = SettingsStoreNoiseCleanupFlow(store.data, this)
    /** Days to keep messages; 0 keeps everything. */
    val retention: Flow<Int> = SettingsStoreRetentionFlow(store.data, this)
    val themeMode: Flow<ThemeMode> = store.data.map { p ->
        ThemeMode.entries.firstOrNull { it.name == p[themeModeKey] } ?: ThemeMode.SYSTEM
    }
    val dynamicColor: Flow<Boolean> = store.data.map { it[dynamicColorKey] ?: false }
    val biometricLock: Flow<Boolean> = store.data.map { it[biometricLockKey] ?: false }
    val captureAll: Flow<Boolean> = store.data.map { it[captureAllKey] ?: true }
    val monitored: Flow<Set<String>> = store.data.map { it[monitoredKey] ?: emptySet() }
    val lastWatchdog: Flow<Long> = store.data.map { it[lastWatchdogKey] ?: 0L }

    suspend fun <T> set(key: Preferences.Key<T>, value: T) {
        store.edit { it[key] = value }
    }

    companion object {
        /** Package name to label of the messengers that can be picked one by one. */
        val KNOWN_MESSENGERS = linkedMapOf(
            "com.whatsapp" to "WhatsApp",
            "com.whatsapp.w4b" to "WhatsApp Business",
            "org.telegram.messenger" to "Telegram",
            "org.thoughtcrime.securesms" to "Signal",
            "ch.threema.app" to "Threema",
            "com.facebook.orca" to "Messenger",
            "com.instagram.android" to "Instagram",
            "com.google.android.apps.messaging" to "SMS (Google Messages)",
        )

        private val instances = WeakHashMap<Context, SettingsStore>()

        /** One per application, so every part of the app sees the same data and changes. */
        fun get(context: Context): SettingsStore = synchronized(this) {
            instances.getOrPut(context.applicationContext) { SettingsStore(context.applicationContext) }
        }
    }
}
