/*
 * Immutable value holding one conversation's key and display fields, its latest text and time, and
 * three integer counters.
 */
package io.ellelio.notifvault.data

data class ConversationSummary(
    val conversationKey: String,
    val conversation: String,
    val packageName: String,
    val appLabel: String,
    val isGroup: Boolean,
    val lastText: String,
    val lastTime: Long,
    val messageCount: Int,
    val deletedCount: Int,
    val editedCount: Int,
)
