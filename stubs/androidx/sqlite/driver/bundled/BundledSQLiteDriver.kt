// Stand-in for androidx.sqlite's BundledSQLiteDriver (no registry here serves androidx.sqlite):
// opens the SQLite file through sqlite-jdbc, whose native library is bundled in its jar.
package androidx.sqlite.driver.bundled

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteDriver
import java.sql.Connection
import java.sql.DriverManager

class BundledSQLiteDriver : SQLiteDriver {
    override fun open(fileName: String): SQLiteConnection =
        JdbcConnection(DriverManager.getConnection("jdbc:sqlite:$fileName"))

    private class JdbcConnection(private val connection: Connection) : SQLiteConnection {
        override fun close() = connection.close()
    }
}
