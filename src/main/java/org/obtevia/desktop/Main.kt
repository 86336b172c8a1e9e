/*
 * Desktop launcher helpers: main starts the Compose application, and the remaining functions
 * locate the per-user data folder, open and release the database on a coroutine scope, and save
 * the window geometry. Geometry writes wait for a readiness flag. After that, onWindowChanged
 * updates the restore size only while the window floats, then passes it to persistGeometry, so a
 * maximized window keeps the size it returns to.
 */
package org.obtevia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import java.io.File
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.obtevia.db.Database
import org.obtevia.desktop.update.DesktopBuildInfo

fun main() = application(content = ComposableSingletons.vestiApplication)

/**
 * Computed once from the build info, e.g. versionName 0.1.0 gives Vesti/0.1.0 (Desktop), as the
 * tests expect.
 */
val USER_AGENT: String = "Vesti/${DesktopBuildInfo.load().versionName} (Desktop)"

/** The per-user Vesti folder: window geometry, update prompts and the database live here. */
fun dataDirectory(): File {
    // Lowercased with the root locale so the win and mac checks do not depend on the user's
    // locale.
    val os = System.getProperty("os.name").lowercase(Locale.ROOT)
    val home = System.getProperty("user.home")
    // Systems other than Windows and mac use XDG_DATA_HOME, treating a blank value like an unset
    // one, with ~/.local/share as the fallback.
    return when {
        // APPDATA is used when set; otherwise a Roaming path under the home folder.
        os.contains("win") -> File(System.getenv("APPDATA") ?: "$home\\AppData\\Roaming", "Vesti")
        os.contains("mac") -> File(home, "Library/Application Support/Vesti")
        else -> File(System.getenv("XDG_DATA_HOME")?.takeIf { it.isNotBlank() } ?: "$home/.local/share", "Vesti")
    }
}

/**
 * mkdirs creates the folder on first run; its result is ignored, since it also returns false when
 * the folder already exists.
 */
fun databaseFile(): File = File(dataDirectory().apply { mkdirs() }, "vesti.db")

/**
 * The open runs on the scope's dispatcher rather than the caller's thread; the returned Job lets a
 * caller wait for it, as the test does with join.
 */
fun initDatabase(scope: CoroutineScope, database: Database): Job = scope.launch { database.open() }

fun releaseResources(scope: CoroutineScope, database: Database) {
    // The scope is cancelled before the connection is closed; a later launch on a cancelled scope
    // does not run.
    scope.cancel()
    database.close()
}

/** Saves the restore size (dp) with the maximized state; called on every change and by closeApp. */
fun persistGeometry(windowState: WindowState, restoreSize: DpSize, file: File) {
    // Write failures are printed and swallowed, so a bad file or folder does not break window
    // handling.
    runCatching {
        // Dp values are rounded to whole numbers, e.g. 899.6 dp is saved as 900.
        WindowGeometry(
            width = restoreSize.width.value.roundToInt(),
            height = restoreSize.height.value.roundToInt(),
            maximized = windowState.placement == WindowPlacement.Maximized,
        ).save(file)
    }.onFailure { println("vesti: could not save the window geometry: $it") }
}

/** Nothing is written before the saved geometry is applied; a floating window's size becomes the restore size. */
fun onWindowChanged(
    windowState: WindowState,
    file: File,
    geometryReady: State<Boolean>,
    restoreSize: MutableState<DpSize>,
) {
    // Without this check, the window's initial size would overwrite the file before the saved
    // geometry is applied.
    if (!geometryReady.value) return
    // A maximized or fullscreen size is never taken as the restore size, so leaving that state
    // returns to the last floating size.
    if (windowState.placement == WindowPlacement.Floating) restoreSize.value = windowState.size
    persistGeometry(windowState, restoreSize.value, file)
}
