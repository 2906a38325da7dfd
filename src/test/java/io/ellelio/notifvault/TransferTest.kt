package io.ellelio.notifvault

import android.net.Uri
import io.ellelio.notifvault.ui.VaultViewModel
import io.ellelio.notifvault.ui.applyImport
import io.ellelio.notifvault.ui.detectFormat
import io.ellelio.notifvault.ui.preparePreview
import io.ellelio.notifvault.ui.writeExport
import io.ellelio.notifvault.util.VaultFormat
import io.ellelio.notifvault.util.VaultTransfer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TransferTest {
    private val app = RuntimeEnvironment.getApplication()
    private val vm = VaultViewModel(app)
    private val messages = listOf(
        msg("1", "Team", "Anna", "Hallo, \"du\"\nzweite Zeile", at(9), deleted = true),
        msg("2", "Lena", "Lena", "Tschüss", at(10), edited = true),
    )

    private fun export(format: VaultFormat, pass: String?): Uri = Uri.fromFile(File(app.filesDir, "archiv." + format.extension)).also {
        vm.dao.insert(messages)
        assertEquals(2, runBlocking { writeExport(vm, it, format, pass?.toCharArray()) })
        assertEquals(format, runBlocking { detectFormat(vm, it) })
    }

    private fun import(uri: Uri, pass: String?) = runBlocking {
        val (preview, msgs) = preparePreview(vm, detectFormat(vm, uri), pass?.toCharArray(), uri)
        applyImport(preview, msgs, vm, uri)
    }

    @Test
    fun encryptedExportImportsIntoAnEmptyStore() {
        val uri = export(VaultFormat.ENCRYPTED, "geheim")
        vm.dao.clear()
        assertEquals(VaultTransfer.Result(2, 0), import(uri, "geheim"))
        assertEquals(messages, vm.dao.all())
    }

    @Test
    fun jsonAndCsvRoundTripEveryField() {
        for (format in listOf(VaultFormat.JSON, VaultFormat.CSV)) {
            val uri = export(format, null)
            vm.dao.clear()
            assertEquals(VaultTransfer.Result(2, 0), import(uri, null))
            assertEquals(messages, vm.dao.all())
        }
    }

    @Test
    fun wrongPassphraseFailsAndASecondImportAddsNothing() {
        val uri = export(VaultFormat.ENCRYPTED, "geheim")
        assertThrows(IllegalArgumentException::class.java) { import(uri, "falsch") }
        assertEquals(VaultTransfer.Result(0, 2), import(uri, "geheim"))
    }
}
