package io.ellelio.notifvault.ui

import android.app.Application
import android.net.Uri
import android.provider.DocumentsContract
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import io.ellelio.notifvault.data.CapturedMessage
import io.ellelio.notifvault.data.MessageStore
import io.ellelio.notifvault.data.SettingsStore
import io.ellelio.notifvault.service.ListenerWatchdog
import io.ellelio.notifvault.ui.theme.ThemeMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.InputStream

/** An export or import under way, and the message for the user (also [VaultViewModel.showMessage]'s). */
data class TransferState(val working: Boolean = false, val message: String? = null)

class VaultViewModel(private val app: Application) : AndroidViewModel(app) {
    val settings = SettingsStore.get(app)
    val dao = MessageStore.get(app)
    val vault: MessageStore? get() = dao.takeIf { it.isUnlocked }
    val resolver = app.contentResolver

    private val _unlocked = MutableStateFlow(false)
    val unlocked = _unlocked.asStateFlow()
    internal val _transfer = MutableStateFlow(TransferState())

    init {
        // Opening the app is a check too: it arms the periodic one and prunes.
        viewModelScope.launch(Dispatchers.IO) {
            ListenerWatchdog.schedule(app, settings.autoStart.first())
            ListenerWatchdog.run(app)
        }
    }

    fun lock() { _unlocked.value = false }
    fun unlock() { _unlocked.value = true }

    fun showMessage(text: String?) {
        _transfer.value = _transfer.value.copy(message = text)
    }

    fun openImport(uri: Uri): InputStream = resolver.openInputStream(uri) ?: error("Datei konnte nicht geöffnet werden")

    fun deleteQuietly(uri: Uri) {
        runCatching { DocumentsContract.deleteDocument(resolver, uri) }
    }

    /** Adds the messages not stored yet: (added, skipped). */
    suspend fun importBackup(msgs: List<CapturedMessage>): Pair<Int, Int> = withContext(Dispatchers.IO) {
        val added = dao.insert(msgs)
        added to msgs.size - added
    }

    suspend fun attachmentBytes(id: String): ByteArray? = withContext(Dispatchers.IO) { dao.imageBytes(id) }

    private fun io(block: MessageStore.() -> Unit) {
        viewModelScope.launch(Dispatchers.IO) { dao.block() }
    }

    fun deleteConversation(key: String, pkg: String) = io { deleteConversation(key, pkg) }
    fun dropImages() = io { dropImages() }
    fun clearArchive() = io { clear() }

    private fun <T> save(key: Preferences.Key<T>, value: T) {
        viewModelScope.launch { settings.set(key, value) }
    }

    fun setAutoStart(on: Boolean) {
        save(settings.autoStartKey, on)
        ListenerWatchdog.schedule(app, on)
    }
    fun setCaptureImages(on: Boolean) = save(settings.captureImagesKey, on)
    fun setCaptureAll(on: Boolean) = save(settings.captureAllKey, on)
    fun setMonitored(packages: Set<String>) = save(settings.monitoredKey, packages)
    fun setBiometric(on: Boolean) = save(settings.biometricLockKey, on)
    fun setThemeMode(mode: ThemeMode) = save(settings.themeModeKey, mode.name)
    fun setDynamicColor(on: Boolean) = save(settings.dynamicColorKey, on)
    fun setRetention(days: Int) = save(settings.retentionKey, days)

    companion object {
        val Factory = viewModelFactory { initializer { VaultViewModel(this[APPLICATION_KEY]!!) } }
    }
}
