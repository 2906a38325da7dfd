package io.ellelio.notifvault.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.service.notification.NotificationListenerService
import androidx.core.app.NotificationManagerCompat
import io.ellelio.notifvault.data.MessageStore
import io.ellelio.notifvault.data.SettingsStore
import io.ellelio.notifvault.notif.CaptureService
import io.ellelio.notifvault.notif.NOISE_RULES_VERSION
import io.ellelio.notifvault.notif.isNoiseText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

private const val DAY_MS = 24 * 60 * 60 * 1000L

object WatchdogPolicy {
    /** Eight missed 15-minute runs. */
    const val OVERDUE_MS = 2 * 60 * 60 * 1000L

    fun isWatchdogOverdue(last: Long, now: Long): Boolean = last > 0 && now - last > OVERDUE_MS
}

/** Keeps the capture service connected: at boot, after an update and every 15 minutes. */
object ListenerWatchdog {
    fun hasAccess(context: Context): Boolean =
        context.packageName in NotificationManagerCompat.getEnabledListenerPackages(context)

    /** Asks the system to bind the capture service again; false without notification access. */
    fun requestRebind(context: Context): Boolean {
        if (!hasAccess(context)) return false
        NotificationListenerService.requestRebind(ComponentName(context, CaptureService::class.java))
        return true
    }

    fun schedule(context: Context, on: Boolean) {
        val alarms = context.getSystemService(AlarmManager::class.java)!!
        val intent = PendingIntent.getBroadcast(
            context, 0, Intent(context, WatchdogReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        if (on) {
            alarms.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, intent,
            )
        } else {
            alarms.cancel(intent)
        }
    }

    /** One check: records it and asks for a rebind when the listener is down, then [maintain]. */
    suspend fun run(context: Context, now: Long = System.currentTimeMillis()) {
        val settings = SettingsStore.get(context)
        if (settings.autoStart.first()) {
            settings.set(settings.lastWatchdogKey, now)
            if (!CaptureService.connected.value) requestRebind(context)
        }
        maintain(context, now)
    }

    /** Retention pruning at most once a day, and the noise cleanup once per rules version. */
    suspend fun maintain(context: Context, now: Long) {
        val settings = SettingsStore.get(context)
        val dao = MessageStore.get(context)
        val days = settings.retention.first()
        if (days > 0 && now - settings.lastPrune.first() >= DAY_MS) {
            dao.deleteOlderThan(now - days * DAY_MS)
            settings.set(settings.lastPruneKey, now)
        }
        if (settings.noiseCleanup.first() < NOISE_RULES_VERSION) {
            dao.deleteIds(dao.messageTexts().filter { isNoiseText(it.text) }.map { it.id })
            settings.set(settings.noiseCleanupKey, NOISE_RULES_VERSION)
        }
    }
}

/** Boot, app update and the 15-minute alarm. */
class WatchdogReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Boot clears alarms and an update may too, so those re-arm the check.
                if (intent.action != null) ListenerWatchdog.schedule(context, SettingsStore.get(context).autoStart.first())
                ListenerWatchdog.run(context)
            } finally {
                pending.finish()
            }
        }
    }
}
