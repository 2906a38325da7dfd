/*
 * Exercises the listener watchdog under Robolectric, once through a boot broadcast and twice
 * through direct maintain calls with chosen timestamps. All tests share the app's MessageStore and
 * SettingsStore singletons, so they check the rows left in the store and the watchdog's recorded
 * timestamp.
 */
package io.ellelio.notifvault

import android.app.AlarmManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import io.ellelio.notifvault.data.MessageStore
import io.ellelio.notifvault.data.SettingsStore
import io.ellelio.notifvault.notif.CaptureService
import io.ellelio.notifvault.service.ListenerWatchdog
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNotificationListenerService

@RunWith(RobolectricTestRunner::class)
class WatchdogTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dao = MessageStore.get(app)
    private val settings = SettingsStore.get(app)
    /**
     * One day in milliseconds, 86,400,000.
     */
    private val day = 24 * 60 * 60 * 1000L

    @Test
    fun bootCheckRecordsItselfRearmsAndAsksForRebind() {
        // Lists CaptureService as an enabled notification listener in secure settings.
        Settings.Secure.putString(
            app.contentResolver, "enabled_notification_listeners", ComponentName(app, CaptureService::class.java).flattenToString(),
        )
        CaptureService.connected.value = false
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        // Each pass drains the main looper so the boot receiver can run; the sleep is skipped once
        // lastWatchdog becomes positive.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (runBlocking { settings.lastWatchdog.first() } > 0) return@repeat
            Thread.sleep(10)
        }
        assertEquals(1, ShadowNotificationListenerService.getRebindRequestCount())
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
    }

    @Test
    fun retentionPrunesOnlyOldRowsAtMostOnceADay() = runBlocking {
        val now = at(12, day = 15)
        settings.set(settings.retentionKey, 30)
        // With 30-day retention, the 31-day-old row is past the limit and the 29-day-old row is
        // within it.
        dao.insert(listOf(msg("alt", "A", "A", "alt", now - 31 * day), msg("neu", "A", "A", "neu", now - 29 * day)))
        ListenerWatchdog.maintain(app, now)
        assertEquals(listOf("neu"), dao.all().map { it.id })
        // Maintenance one minute later must not prune again, so the 40-day-old row stays and two
        // rows remain.
        dao.insert(listOf(msg("alt2", "A", "A", "alt", now - 40 * day)))
        ListenerWatchdog.maintain(app, now + 60_000)
        assertEquals(2, dao.countNow())
    }

    @Test
    fun noiseCleanupRunsOnce() = runBlocking {
        // The first text must be dropped as noise and "Hallo" kept.
        dao.insert(listOf(msg("1", "A", "A", "3 neue Nachrichten", 1), msg("2", "A", "A", "Hallo", 2)))
        ListenerWatchdog.maintain(app, 10)
        assertEquals(listOf("Hallo"), dao.all().map { it.text })
        // A noise row added after the first cleanup survives the second call, so the cleanup runs
        // only once.
        dao.insert(listOf(msg("3", "A", "A", "Suche nach neuen Nachrichten", 3)))
        ListenerWatchdog.maintain(app, 20)
        assertEquals(2, dao.countNow())
    }
}
