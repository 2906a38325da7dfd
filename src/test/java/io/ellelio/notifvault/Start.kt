package io.ellelio.notifvault

import android.app.Notification
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.lifecycle.ViewModelProvider
import io.ellelio.notifvault.notif.CaptureService
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * The start (README): the host's part only. It binds the capture service as Android does once
 * notification access is granted, posts each line of -Dnotifications=FILE to it, then launches
 * MainActivity, prints the texts on the screen and, with -Drobolectric.graphicsMode=NATIVE, writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h820dp")
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        forgetEarlierApplication()
        System.getProperty("notifications")?.let { post(File(it).readLines().filter(String::isNotBlank)) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.waitForIdle()
        Thread.sleep(500)
        compose.waitForIdle()
        println(screenTexts(compose).joinToString("\n", "--- Bildschirm ---\n", "\n---"))
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        /** The default view model factory keeps the first Application it saw for the whole JVM. */
        fun forgetEarlierApplication() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run {
            isAccessible = true
            set(null, null)
        }

        /** The system binding the listener after access is granted. */
        fun bindCaptureService(): CaptureService {
            val app = RuntimeEnvironment.getApplication()
            Settings.Secure.putString(
                app.contentResolver, "enabled_notification_listeners",
                ComponentName(app, CaptureService::class.java).flattenToString(),
            )
            return Robolectric.buildService(CaptureService::class.java).create().get().apply { onListenerConnected() }
        }

        /** Hands each notification to the service as Android would, and waits until it has stored them. */
        fun post(lines: List<String>, service: CaptureService = bindCaptureService()) = post(lines.map(::notificationOf), service)

        @JvmName("postAll")
        fun post(notifications: List<StatusBarNotification>, service: CaptureService = bindCaptureService()) {
            notifications.forEach(service::onNotificationPosted)
            runBlocking { service.scope.coroutineContext.job.children.toList().joinAll() }
        }

        fun sbn(pkg: String, id: Int, notification: Notification, time: Long, tag: String? = null) =
            StatusBarNotification(pkg, pkg, id, tag, 10_000, 0, notification, Process.myUserHandle(), null, time)

        /** package, chat title, sender, time, text: with a sender as a messenger's MessagingStyle notification. */
        fun notificationOf(line: String): StatusBarNotification {
            val (pkg, title, sender, time, text) = line.split("\t")
            val millis = LocalDateTime.parse(time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            val builder = NotificationCompat.Builder(RuntimeEnvironment.getApplication(), "chat")
                .setSmallIcon(android.R.drawable.sym_action_chat).setContentTitle(title).setContentText(text).setWhen(millis)
            if (sender.isNotEmpty()) {
                val group = title != sender
                val user = Person.Builder().setName("Du").build()
                builder.setStyle(
                    NotificationCompat.MessagingStyle(user).setGroupConversation(group).setConversationTitle(title.takeIf { group })
                        .addMessage(text, millis, if (sender == "Du") null else Person.Builder().setName(sender).build()),
                )
            }
            return sbn(pkg, title.hashCode(), builder.build(), millis)
        }

        fun screenTexts(compose: ComposeTestRule): List<String> {
            fun texts(node: SemanticsNode): List<String> =
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    node.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) } +
                    node.children.flatMap(::texts)
            return compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts)
        }
    }
}
