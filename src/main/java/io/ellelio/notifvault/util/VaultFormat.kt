package io.ellelio.notifvault.util

/** The archive's file formats; the encrypted one starts with [MAGIC]. */
enum class VaultFormat(val extension: String, val encrypted: Boolean) {
    JSON("json", false),
    CSV("csv", false),
    ENCRYPTED("kpvault", true);

    companion object {
        val MAGIC = "KPVAULT1".toByteArray()

        /** Tells the formats apart from a file's first bytes. */
        fun detect(head: ByteArray): VaultFormat = when {
            head.size >= MAGIC.size && head.copyOf(MAGIC.size).contentEquals(MAGIC) -> ENCRYPTED
            String(head, Charsets.UTF_8).trimStart('\uFEFF', ' ', '\n', '\r', '\t').startsWith("{") -> JSON
            else -> CSV
        }
    }
}
