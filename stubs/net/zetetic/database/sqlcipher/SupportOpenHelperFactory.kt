// Stand-in for SQLCipher's SupportOpenHelperFactory, on the test and start class path only: SQLCipher's
// native library does not load on the JVM, so this hands on to androidx.sqlite's framework helper and
// stores WITHOUT encryption. The app itself uses the real SQLCipher class.
package net.zetetic.database.sqlcipher

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

/**
 * The password is never read here, unlike SQLCipher's factory, which uses it to key the database.
 */
class SupportOpenHelperFactory(@Suppress("UNUSED_PARAMETER") password: ByteArray) :
    SupportSQLiteOpenHelper.Factory by FrameworkSQLiteOpenHelperFactory()
