package io.ellelio.notifvault

import androidx.biometric.BiometricManager
import io.ellelio.notifvault.data.MessagesWithImages
import io.ellelio.notifvault.service.WatchdogPolicy
import io.ellelio.notifvault.ui.ChatItem
import io.ellelio.notifvault.ui.ExportManager
import io.ellelio.notifvault.ui.deriveChat
import org.junit.Assert.assertEquals
import org.junit.Test

class RulesTest {
    @Test
    fun lockIsSkippedOnlyWhenNoAuthenticationCanEverBeOffered() {
        val answers = listOf(
            BiometricManager.BIOMETRIC_SUCCESS, BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE,
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED, BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
            BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED, BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED,
            BiometricManager.BIOMETRIC_STATUS_UNKNOWN,
        )
        assertEquals(
            listOf(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED, BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE, BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED),
            answers.filter(LockPolicy::skipAuthentication),
        )
    }

    @Test
    fun chatHasDayHeadersAndShowsGroupSendersWhereTheyChange() {
        val chat = deriveChat(
            MessagesWithImages(
                listOf(
                    msg("1", "Team", "Anna", "a", at(9)), msg("2", "Team", "Anna", "b", at(10)),
                    msg("3", "Team", "Ben", "c", at(11)), msg("4", "Team", "Ben", "d", at(8, day = 15)),
                    msg("5", "Lena", "Lena", "e", at(9, day = 15)),
                ),
                setOf("3"),
            ),
        )
        assertEquals(
            listOf("Montag, 14. Dezember 2026", "1+", "2", "3+", "Dienstag, 15. Dezember 2026", "4", "5"),
            chat.items.map { if (it is ChatItem.Bubble) it.msg.id + if (it.showSender) "+" else "" else (it as ChatItem.DayHeader).label },
        )
        assertEquals(setOf("3"), chat.withImage)
    }

    @Test
    fun markdownMarksDeletedAndEditedMessages() {
        val md = ExportManager.conversationMarkdown(
            listOf(msg("1", "Team", "Anna", "Alt", at(9), edited = true), msg("2", "Team", "Ben", "Weg", at(10), deleted = true)),
        )
        assertEquals(
            "# Team\n\n_WhatsApp_\n\n**14.12.2026 09:00 · Anna** _(bearbeitet)_\nAlt\n\n**14.12.2026 10:00 · Ben** _(gelöscht)_\nWeg\n\n",
            md,
        )
    }

    @Test
    fun watchdogIsOverdueOnlyAfterHoursWithoutCheck() {
        val hour = 60 * 60 * 1000L
        assertEquals(
            listOf(false, false, true),
            listOf(0L to 10 * hour, 5 * hour to 7 * hour, 5 * hour to 7 * hour + 1).map { (last, now) -> WatchdogPolicy.isWatchdogOverdue(last, now) },
        )
    }
}
