/*
 * Immutable value pairing a message id with its text and conversation.
 */
package io.ellelio.notifvault.data

data class MessageText(
    val id: String,
    val text: String,
    val conversation: String,
)
