package io.ellelio.notifvault.ui

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import io.ellelio.notifvault.R
import io.ellelio.notifvault.data.CapturedMessage
import io.ellelio.notifvault.data.MessageStore
import io.ellelio.notifvault.data.MessagesWithImages
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

sealed interface ChatItem {
    data class DayHeader(val epochDay: Long, val label: String) : ChatItem
    data class Bubble(val msg: CapturedMessage, val showSender: Boolean) : ChatItem
}

class DerivedChat(val items: List<ChatItem>, val withImage: Set<String>)

private val DAY_LABEL = DateTimeFormatter.ofPattern("EEEE, d. MMMM yyyy", Locale.GERMAN)

/** A day header before each day's first message; in groups, the sender where it changes. */
fun deriveChat(messages: List<CapturedMessage>): DerivedChat {
    val items = mutableListOf<ChatItem>()
    var day: Long? = null
    var previousSender: String? = null
    for (m in messages) {
        val date = Instant.ofEpochMilli(m.messageTime).atZone(ZoneId.systemDefault()).toLocalDate()
        if (date.toEpochDay() != day) {
            day = date.toEpochDay()
            items += ChatItem.DayHeader(day, DAY_LABEL.format(date))
        }
        items += ChatItem.Bubble(m, m.isGroup && m.sender != previousSender)
        previousSender = m.sender
    }
    return DerivedChat(items, (messages as? MessagesWithImages)?.withImage.orEmpty())
}

/** The names messengers give the user in MessagingStyle. */
fun isOwnSender(sender: String): Boolean = sender.lowercase() in setOf("ich", "du", "you", "me")

@Composable
fun DaySeparator(label: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
fun MessageBubble(msg: CapturedMessage, showSender: Boolean, hasImage: Boolean, loadBytes: suspend (String) -> ByteArray?) {
    val own = isOwnSender(msg.sender)
    val colors = MaterialTheme.colorScheme
    Box(Modifier.fillMaxWidth(), contentAlignment = if (own) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            Modifier.widthIn(max = 320.dp)
                .background(if (own) colors.primaryContainer else colors.surfaceVariant, RoundedCornerShape(12.dp))
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (showSender) Text(msg.sender, style = MaterialTheme.typography.labelLarge, color = colors.primary)
            if (hasImage) {
                val image by produceState<ByteArray?>(null, msg.id) { value = loadBytes(msg.id) }
                image?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.let {
                    Image(it.asImageBitmap(), contentDescription = "Bild", Modifier.widthIn(max = 300.dp))
                }
            }
            Text(msg.text, style = MaterialTheme.typography.bodyLarge)
            if (msg.deletionSuspected) Text("Vom Absender gelöscht", style = MaterialTheme.typography.labelSmall, color = colors.error)
            if (msg.editSuperseded) Text("Später bearbeitet", style = MaterialTheme.typography.labelSmall, color = colors.tertiary)
            Text(formatTime(msg.messageTime), style = MaterialTheme.typography.labelSmall, color = colors.onSurfaceVariant)
        }
    }
}

object ExportManager {
    class SaveResult(val written: Int)

    fun conversationMarkdown(messages: List<CapturedMessage>): String = buildString {
        messages.firstOrNull()?.let { append("# ${it.conversation}\n\n_${it.appLabel}_\n\n") }
        for (m in messages) {
            val marks = listOfNotNull("gelöscht".takeIf { m.deletionSuspected }, "bearbeitet".takeIf { m.editSuperseded })
            append("**${formatTime(m.messageTime)} · ${m.sender}**")
            if (marks.isNotEmpty()) append(" _(${marks.joinToString(", ")})_")
            append("\n${m.text}\n\n")
        }
    }

    fun shareMarkdown(context: Context, md: String): Intent = Intent(Intent.ACTION_SEND)
        .setType("text/markdown")
        .putExtra(Intent.EXTRA_SUBJECT, md.lineSequence().first().removePrefix("# "))
        .putExtra(Intent.EXTRA_TEXT, md)

    /** Writes each stored image of [messages] to Pictures/<export_attachments_subdir>. */
    suspend fun saveAttachments(context: Context, vault: MessageStore, messages: List<CapturedMessage>): SaveResult =
        withContext(Dispatchers.IO) {
            val folder = Environment.DIRECTORY_PICTURES + "/" + context.getString(R.string.export_attachments_subdir)
            SaveResult(messages.count { m ->
                val bytes = vault.imageBytes(m.id) ?: return@count false
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, "${m.messageTime}_${m.id.take(8)}.jpg")
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
                }
                val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                uri != null && context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } != null
            })
        }
}
