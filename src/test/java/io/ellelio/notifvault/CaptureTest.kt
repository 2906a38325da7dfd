package io.ellelio.notifvault

import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import io.ellelio.notifvault.data.MessageStore
import io.ellelio.notifvault.data.SettingsStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dao = MessageStore.get(app)

    private fun plain(id: Int, text: String, setup: NotificationCompat.Builder.() -> Unit = {}) = Start.sbn(
        "com.whatsapp", id,
        NotificationCompat.Builder(app, "c").setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle("Anna").setContentText(text).apply(setup).build(),
        1_000L * id,
    )

    @Test
    fun groupNotificationStoresBothMessagesInOneConversation() {
        val style = NotificationCompat.MessagingStyle(Person.Builder().setName("Du").build())
            .setConversationTitle("Team").setGroupConversation(true)
            .addMessage("Hallo", 1_000, Person.Builder().setName("Anna").build())
            .addMessage("Hi", 2_000, Person.Builder().setName("Ben").build())
        val notification = NotificationCompat.Builder(app, "c").setSmallIcon(android.R.drawable.sym_action_chat).setStyle(style).build()
        Start.post(listOf(Start.sbn("com.whatsapp", 1, notification, 3_000)))
        val stored = dao.all()
        assertEquals(listOf("Anna: Hallo", "Ben: Hi"), stored.map { "${it.sender}: ${it.text}" })
        assertEquals(setOf("Team"), stored.map { it.conversation }.toSet())
        assertEquals(1, stored.map { it.conversationKey }.toSet().size)
    }

    @Test
    fun onlyRealMessagesAreStored() {
        Start.post(
            listOf(
                plain(1, "Zusammenfassung") { setGroup("g").setGroupSummary(true) },
                plain(2, "Läuft") { setOngoing(true) },
                plain(3, "Upload") { setProgress(100, 5, false) },
                plain(4, "3 neue Nachrichten"),
                plain(5, "ignoriert") { setStyle(NotificationCompat.InboxStyle().addLine("Zeile eins").addLine(" ").addLine("Zeile zwei")) },
            ),
        )
        assertEquals(listOf("Zeile eins" to false, "Zeile zwei" to false), dao.all().map { it.text to it.editSuperseded })
    }

    @Test
    fun deletionPlaceholderAndEditMarkTheEarlierMessage() {
        Start.post(listOf("com.whatsapp\tTeam\tAnna\t2026-12-01T10:00\tUm acht", "com.whatsapp\tTeam\tBen\t2026-12-01T10:05\tBin dabei"))
        Thread.sleep(5)
        Start.post(listOf("com.whatsapp\tTeam\tAnna\t2026-12-01T10:00\tUm neun", "com.whatsapp\tTeam\tBen\t2026-12-01T10:05\tDiese Nachricht wurde gelöscht"))
        assertEquals(
            listOf("Um acht" to "edited", "Um neun" to "", "Bin dabei" to "deleted"),
            dao.all().map { it.text to if (it.editSuperseded) "edited" else if (it.deletionSuspected) "deleted" else "" },
        )
    }

    @Test
    fun withCaptureAllOffOnlyMonitoredMessengersAreStored() {
        val settings = SettingsStore.get(app)
        runBlocking {
            settings.set(settings.captureAllKey, false)
            settings.set(settings.monitoredKey, setOf("org.telegram.messenger"))
        }
        Start.post(listOf("com.whatsapp\tA\tA\t2026-12-01T10:00\tnein", "org.telegram.messenger\tB\tB\t2026-12-01T10:00\tja"))
        assertEquals(listOf("ja"), dao.all().map { it.text })
    }
}
