package io.ellelio.notifvault

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import io.ellelio.notifvault.data.CapturedMessage
import io.ellelio.notifvault.data.MessageStore
import io.ellelio.notifvault.data.SettingsStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import android.app.Activity
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import android.view.WindowManager
import io.ellelio.notifvault.ui.VaultViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast
import org.junit.Assert.fail
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import androidx.lifecycle.ViewModelProvider
import androidx.sqlite.db.SupportSQLiteDatabase
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.time.LocalDateTime
import java.time.ZoneId

/** 14 Dec 2026 (a Monday) at [hour]:[minute]. */
fun at(hour: Int, minute: Int = 0, day: Int = 14): Long =
    LocalDateTime.of(2026, 12, day, hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

fun msg(id: String, chat: String, sender: String, text: String, time: Long, deleted: Boolean = false, edited: Boolean = false) =
    CapturedMessage(id, "com.whatsapp", "WhatsApp", "WhatsApp/$chat", chat, sender, chat != sender, text, time, time, deleted, edited)

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    private val dao = MessageStore.get(app)
    private val settings = SettingsStore.get(app)

    private val activity = Robolectric.buildActivity(MainActivity::class.java)

    private fun launch(firstText: String = "NotifVault") {
        activity.setup()
        waitFor(firstText)
    }

    @After
    fun close() = activity.close()

    @Before
    fun forgetEarlierApplication() = Start.forgetEarlierApplication()

    /** Compose's waitUntil does not run the background work's results on Robolectric's main looper; waitForIdle does. */
    private fun waitUntil(condition: () -> Boolean) {
        repeat(500) {
            compose.waitForIdle()
            if (condition()) return
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        fail("Bedingung nicht erfüllt; Bildschirm: " + Start.screenTexts(compose))
    }

    private fun waitFor(text: String) = waitUntil { Start.screenTexts(compose).any { text in it } }

    private fun <T> waitUntilStored(expected: T, read: suspend () -> T) = waitUntil { runBlocking { read() } == expected }

    private fun storeChats() = dao.insert(
        listOf(
            msg("1", "Familie", "Mama", "Wer bringt Kuchen?", at(9), deleted = true),
            msg("2", "Familie", "Paul", "Ich bringe Torte", at(9, 5)),
            msg("3", "Lena", "Lena", "Kuchen ist gut", at(10, day = 15), edited = true),
        ),
    )

    @Test
    fun listShowsEachConversationWithItsCounts() {
        storeChats()
        launch()
        waitFor("Lena")
        compose.onNodeWithText("WhatsApp · 2 Nachrichten").assertExists()
        compose.onNodeWithText("1 gelöscht").assertExists()
        compose.onNodeWithText("1 bearbeitet").assertExists()
    }

    @Test
    fun conversationShowsDayHeaderSendersAndTextsAndDeletesOnlyItself() {
        storeChats()
        dao.putImage("2", byteArrayOf(1, 2, 3))
        launch()
        waitFor("Familie")
        compose.onNodeWithText("Familie").performClick()
        waitFor("Montag, 14. Dezember 2026")
        listOf("Mama", "Wer bringt Kuchen?", "Paul", "Ich bringe Torte", "Vom Absender gelöscht").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithContentDescription("Weitere Optionen").performClick()
        compose.onNodeWithText("Anhänge exportieren").performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Gespeichert unter Bilder/NotifVault" }
        compose.onNodeWithContentDescription("Löschen").performClick()
        compose.onNodeWithText("Löschen").performClick()
        waitUntilStored(listOf("Kuchen ist gut")) { dao.all().map { it.text } }
    }

    @Test
    fun attachmentExportWithoutAVaultSavesNothing() {
        storeChats()
        launch("Familie")
        compose.onNodeWithText("Familie").performClick()
        waitFor("Ich bringe Torte")
        // The vault's database closes while the conversation is shown.
        val db = MessageStore::class.java.getDeclaredField("db\$delegate").apply { isAccessible = true }.get(dao) as Lazy<*>
        (db.value as SupportSQLiteDatabase).close()
        compose.onNodeWithContentDescription("Weitere Optionen").performClick()
        compose.onNodeWithText("Anhänge exportieren").performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Keine gespeicherten Bilder in dieser Unterhaltung." }
    }

    @Test
    fun searchCountsHitsAndOpensTheConversation() {
        storeChats()
        launch()
        compose.onNodeWithContentDescription("Suchen").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("kuchen")
        waitFor("2 Treffer")
        compose.onNodeWithText("Familie · Mama").assertExists()
        compose.onNodeWithText("Lena · Lena").performClick()
        waitFor("Dienstag, 15. Dezember 2026")
    }

    @Test
    fun searchShowsAtMost500Hits() {
        dao.insert(List(501) { msg("m$it", "Lena", "Lena", "Treffer Nummer $it", at(9) + it) })
        launch()
        compose.onNodeWithContentDescription("Suchen").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("nummer")
        waitFor("500 Treffer+")
    }

    @Test
    fun settingsStoreCaptureScope() {
        launch()
        compose.onNodeWithContentDescription("Einstellungen").performClick()
        compose.onNodeWithText("Alle Apps erfassen").performClick()
        waitFor("Telegram")
        compose.onNodeWithText("Telegram").performScrollTo().performClick()
        waitUntilStored(false to setOf("org.telegram.messenger")) { settings.captureAll.first() to settings.monitored.first() }
    }

    @Test
    fun settingsDialogsDoOnlyWhatTheySay() {
        storeChats()
        dao.putImage("2", byteArrayOf(1, 2, 3))
        launch()
        compose.onNodeWithContentDescription("Einstellungen").performClick()
        compose.onNodeWithText("Alles behalten", substring = true).performScrollTo().performClick()
        compose.onNodeWithText("30 Tage behalten").performClick()
        waitUntilStored(30) { settings.retention.first() }
        compose.onNodeWithText("Gespeicherte Bilder löschen").performScrollTo().performClick()
        compose.onNodeWithText("Löschen").performClick()
        waitUntilStored(0 to 3) { dao.imageCount.first() to dao.countNow() }
        compose.onNodeWithText("Gesamtes Archiv löschen").performScrollTo().performClick()
        compose.onNodeWithText("Löschen").performClick()
        waitUntilStored(0) { dao.countNow() }
    }

    /** The system's document screen hands back [uri]. */
    private fun pickDocument(uri: Uri) = shadowOf(activity.get()).run {
        receiveResult(nextStartedActivity, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun exportAndImportRunThroughTheirDialogs() {
        storeChats()
        val file = Uri.fromFile(File(app.filesDir, "archiv.json"))
        launch()
        compose.onNodeWithContentDescription("Einstellungen").performClick()
        compose.onNodeWithText("Exportieren").performScrollTo().performClick()
        compose.onNodeWithText("JSON (lesbar)").performClick()
        compose.onNodeWithText("Weiter").performClick()
        pickDocument(file)
        waitFor("3 Nachrichten als JSON exportiert")
        compose.onNodeWithText("Importieren").performScrollTo().performClick()
        pickDocument(file)
        waitFor("3 Nachrichten im Format JSON")
        compose.onAllNodesWithText("Importieren")[1].performClick()
        waitFor("0 importiert, 3 übersprungen")
    }

    @Test
    fun lockScreenUntilThePromptSucceedsAndAgainAfterStop() {
        runBlocking { settings.set(settings.biometricLockKey, true) }
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        launch("ist gesperrt")
        assertTrue(activity.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        compose.onNodeWithText("Entsperren").performClick()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitUntil { Start.screenTexts(compose).none { "gesperrt" in it } }
        val model = ViewModelProvider(activity.get())[VaultViewModel::class.java]
        assertTrue(model.unlocked.value)
        activity.pause().stop()
        assertFalse(model.unlocked.value)
    }
}
