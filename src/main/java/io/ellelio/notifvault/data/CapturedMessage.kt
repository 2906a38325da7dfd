package io.ellelio.notifvault.data

/**
 * Ein einzelner, von NotifVault erfasster Eintrag.
 */
data class CapturedMessage(
    val id: String,
    val packageName: String,
    val appLabel: String,
    val conversationKey: String,
    val conversation: String,
    val sender: String,
    val isGroup: Boolean,
    val text: String,
    val messageTime: Long,
    val capturedAt: Long,
    val deletionSuspected: Boolean = false,
    val editSuperseded: Boolean = false,
)
