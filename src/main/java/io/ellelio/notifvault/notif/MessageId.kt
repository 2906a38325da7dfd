package io.ellelio.notifvault.notif

import java.security.MessageDigest

/**
 * Deterministic content ID: SHA-256 over package, conversation, sender,
 * text and message time. Same content ⇒ same ID ⇒ UPSERT collapses
 * re-posts into one row.
 */
fun messageContentId(
    packageName: String,
    conversation: String,
    sender: String,
    text: String,
    messageTime: Long,
): String = sha256("$packageName|$conversation|$sender|$text|$messageTime")

/**
 * Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character ID.
 */
private fun sha256(s: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(s.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
