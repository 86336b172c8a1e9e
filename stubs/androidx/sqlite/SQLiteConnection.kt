// Stand-in for androidx.sqlite's SQLiteConnection (no registry here serves androidx.sqlite): only what Database calls.
package androidx.sqlite

/**
 * This stub has only close; the library's interface also offers prepare.
 */
interface SQLiteConnection : AutoCloseable {
    override fun close()
}
