/*
 * Keeps at most one SQLite connection to the database file, opened lazily and closed on demand
 * under the instance's lock.
 */
package org.obtevia.db

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteDriver

/** The per-user SQLite database at [path], opened through [driver]. */
class Database(private val driver: SQLiteDriver, private val path: String) {
    private var connection: SQLiteConnection? = null

    @Synchronized
    fun open() {
        if (connection == null) connection = driver.open(path)
    }

    @Synchronized
    fun close() {
        connection?.close()
        // Clearing it lets a later open reconnect.
        connection = null
    }
}
