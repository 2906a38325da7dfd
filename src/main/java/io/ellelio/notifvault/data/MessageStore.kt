package io.ellelio.notifvault.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import java.util.WeakHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory
import java.io.File
import java.security.SecureRandom

/** The messages of one conversation, with the ids of those that have stored image bytes. */
class MessagesWithImages(messages: List<CapturedMessage>, val withImage: Set<String>) :
    List<CapturedMessage> by messages

/**
 * The encrypted archive: SQLCipher with a random key made once and kept in app-private storage.
 * Every write bumps [changes], so the flows below query again.
 */
class MessageStore private constructor(private val app: Context) {
    private val db: SupportSQLiteDatabase by lazy {
        System.loadLibrary("sqlcipher")
        val keyFile = File(app.noBackupFilesDir, "vault.key")
        if (!keyFile.exists()) keyFile.writeBytes(ByteArray(32).also(SecureRandom()::nextBytes))
        val callback = object : SupportSQLiteOpenHelper.Callback(1) {
            override fun onCreate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE messages (id TEXT PRIMARY KEY, packageName TEXT NOT NULL, appLabel TEXT NOT NULL, " +
                        "conversationKey TEXT NOT NULL, conversation TEXT NOT NULL, sender TEXT NOT NULL, " +
                        "isGroup INTEGER NOT NULL, text TEXT NOT NULL, messageTime INTEGER NOT NULL, " +
                        "capturedAt INTEGER NOT NULL, deletionSuspected INTEGER NOT NULL, editSuperseded INTEGER NOT NULL)",
                )
                db.execSQL("CREATE INDEX messages_chat ON messages (packageName, conversationKey, messageTime)")
                db.execSQL("CREATE TABLE images (id TEXT PRIMARY KEY, bytes BLOB NOT NULL)")
            }
            override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }
        SupportOpenHelperFactory(keyFile.readBytes()).create(
            SupportSQLiteOpenHelper.Configuration.builder(app).name("vault.db").callback(callback).build(),
        ).writableDatabase
    }
    private val changes = MutableStateFlow(0)

    /** True once the database has been opened with its key. */
    val isUnlocked: Boolean get() = runCatching { db.isOpen }.getOrDefault(false)

    private fun <T> live(query: () -> T): Flow<T> = changes.map { query() }.flowOn(Dispatchers.IO)

    private fun <T> write(block: () -> T): T {
        db.beginTransaction()
        try {
            return block().also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
            changes.update { it + 1 }
        }
    }

    private fun messages(sql: String, vararg args: Any?): List<CapturedMessage> = db.query(sql, args).use { c ->
        buildList {
            while (c.moveToNext()) add(
                CapturedMessage(
                    c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                    c.getString(5), c.getInt(6) != 0, c.getString(7), c.getLong(8), c.getLong(9),
                    c.getInt(10) != 0, c.getInt(11) != 0,
                ),
            )
        }
    }

    private fun long(sql: String, vararg args: Any?): Long = db.query(sql, args).use { it.moveToFirst(); it.getLong(0) }

    /**
     * Adds the rows whose id is not stored yet and returns how many were added. With [markEdits], a
     * new row marks the rows of earlier captures with the same chat, sender and time as superseded.
     */
    fun insert(msgs: List<CapturedMessage>, markEdits: Boolean = false): Int = write {
        msgs.count { m ->
            val values = ContentValues().apply {
                put("id", m.id); put("packageName", m.packageName); put("appLabel", m.appLabel)
                put("conversationKey", m.conversationKey); put("conversation", m.conversation)
                put("sender", m.sender); put("isGroup", m.isGroup); put("text", m.text)
                put("messageTime", m.messageTime); put("capturedAt", m.capturedAt)
                put("deletionSuspected", m.deletionSuspected); put("editSuperseded", m.editSuperseded)
            }
            val added = db.insert("messages", SQLiteDatabase.CONFLICT_IGNORE, values) != -1L
            if (added && markEdits) db.execSQL(
                "UPDATE messages SET editSuperseded = 1 WHERE packageName = ? AND conversationKey = ? AND sender = ? " +
                    "AND messageTime = ? AND capturedAt < ?",
                arrayOf<Any>(m.packageName, m.conversationKey, m.sender, m.messageTime, m.capturedAt),
            )
            added
        }
    }

    fun markDeleted(pkg: String, conversationKey: String, sender: String, time: Long) = write {
        db.execSQL(
            "UPDATE messages SET deletionSuspected = 1 WHERE packageName = ? AND conversationKey = ? AND sender = ? AND messageTime = ?",
            arrayOf<Any>(pkg, conversationKey, sender, time),
        )
    }

    fun putImage(id: String, bytes: ByteArray) = write {
        db.insert("images", SQLiteDatabase.CONFLICT_REPLACE, ContentValues().apply { put("id", id); put("bytes", bytes) })
    }

    fun imageBytes(id: String): ByteArray? =
        db.query("SELECT bytes FROM images WHERE id = ?", arrayOf(id)).use { if (it.moveToFirst()) it.getBlob(0) else null }

    val summaries: Flow<List<ConversationSummary>> = live {
        // SQLite takes the bare columns from the row that holds MAX(messageTime).
        db.query(
            "SELECT conversationKey, conversation, packageName, appLabel, isGroup, text, MAX(messageTime), COUNT(*), " +
                "SUM(deletionSuspected), SUM(editSuperseded) FROM messages GROUP BY conversationKey, packageName " +
                "ORDER BY MAX(messageTime) DESC",
        ).use { c ->
            buildList {
                while (c.moveToNext()) add(
                    ConversationSummary(
                        c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4) != 0,
                        c.getString(5), c.getLong(6), c.getInt(7), c.getInt(8), c.getInt(9),
                    ),
                )
            }
        }
    }

    fun messagesWithImages(pkg: String, conversationKey: String): Flow<List<CapturedMessage>> = live {
        val where = "WHERE m.packageName = ? AND m.conversationKey = ?"
        val ids = db.query("SELECT i.id FROM images i JOIN messages m ON m.id = i.id $where", arrayOf(pkg, conversationKey))
            .use { c -> buildSet { while (c.moveToNext()) add(c.getString(0)) } }
        MessagesWithImages(messages("SELECT * FROM messages m $where ORDER BY messageTime, capturedAt", pkg, conversationKey), ids)
    }

    /** Messages whose text contains [query], newest first, at most 500. */
    fun search(query: String): List<CapturedMessage> = messages(
        "SELECT * FROM messages WHERE text LIKE ? ESCAPE '\\' ORDER BY messageTime DESC LIMIT 500",
        "%" + query.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%",
    )

    fun all(): List<CapturedMessage> = messages("SELECT * FROM messages ORDER BY messageTime")

    fun messageTexts(): List<MessageText> = db.query("SELECT id, text, conversation FROM messages").use { c ->
        buildList { while (c.moveToNext()) add(MessageText(c.getString(0), c.getString(1), c.getString(2))) }
    }

    fun countNow(): Int = long("SELECT COUNT(*) FROM messages").toInt()

    val total: Flow<Int> = live { countNow() }

    val imageCount: Flow<Int> = live { long("SELECT COUNT(*) FROM images").toInt() }
    val imageBytes: Flow<Long> = live { long("SELECT COALESCE(SUM(LENGTH(bytes)), 0) FROM images") }

    /** Deletes messages and their images; callers wrap it in one [write]. */
    private fun delete(where: String, vararg args: Any?) {
        db.execSQL("DELETE FROM images WHERE id IN (SELECT id FROM messages WHERE $where)", args)
        db.execSQL("DELETE FROM messages WHERE $where", args)
    }

    fun deleteConversation(conversationKey: String, pkg: String) =
        write { delete("conversationKey = ? AND packageName = ?", conversationKey, pkg) }

    fun deleteOlderThan(time: Long) = write { delete("messageTime < ?", time) }

    fun deleteIds(ids: List<String>) = write { ids.forEach { delete("id = ?", it) } }

    fun dropImages() = write { db.execSQL("DELETE FROM images") }

    fun clear() = write {
        db.execSQL("DELETE FROM images")
        db.execSQL("DELETE FROM messages")
    }

    companion object {
        private val instances = WeakHashMap<Context, MessageStore>()

        /** One per application, so every part of the app sees the same data and changes. */
        fun get(context: Context): MessageStore = synchronized(this) {
            instances.getOrPut(context.applicationContext) { MessageStore(context.applicationContext) }
        }
    }
}
