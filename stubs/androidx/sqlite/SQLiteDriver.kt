// Stand-in for androidx.sqlite's SQLiteDriver (no registry here serves androidx.sqlite): only what Database calls.
package androidx.sqlite

interface SQLiteDriver {
    fun open(fileName: String): SQLiteConnection
}
