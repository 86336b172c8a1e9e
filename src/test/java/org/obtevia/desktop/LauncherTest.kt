/*
 * Tests the launcher's functions in a temporary folder: geometry saving and loading, the database
 * lifecycle, Wayland scale detection and build info. The scale test replaces kscreen-doctor and
 * wayland-info with shell scripts in target/fake-bin, which the build puts on the test JVM's PATH,
 * so each result depends on the scripts written just before it. The database test expects
 * XDG_DATA_HOME to be set.
 */
package org.obtevia.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import org.obtevia.db.Database
import org.obtevia.desktop.update.DesktopBuildInfo
import org.obtevia.desktop.update.DesktopUpdateService

class LauncherTest {
    /**
     * Created when the instance is built; the tests do not delete it.
     */
    private val dir = Files.createTempDirectory("vesti-test").toFile()

    @Test
    fun `window geometry is saved on every change once ready and restored`() {
        val file = File(dir, "window.properties")
        val state = WindowState(placement = WindowPlacement.Floating, size = DpSize(900.dp, 700.dp))
        val ready = mutableStateOf(false)
        // The restore size starts out different from the window size, so a saved 900x700 shows it
        // was taken from the floating window.
        val restoreSize = mutableStateOf(DpSize(1100.dp, 800.dp))
        // ready is false, so onWindowChanged returns before writing anything.
        onWindowChanged(state, file, ready, restoreSize)
        assertFalse(file.exists(), "nothing is written before the saved geometry is applied")

        ready.value = true
        onWindowChanged(state, file, ready, restoreSize)
        assertEquals(WindowGeometry(900, 700, maximized = false), WindowGeometry.load(file))

        // Maximized with a larger size: 1600x1000 is not taken as the restore size, and only the
        // maximized flag changes.
        state.placement = WindowPlacement.Maximized
        state.size = DpSize(1600.dp, 1000.dp)
        onWindowChanged(state, file, ready, restoreSize)
        assertEquals(WindowGeometry(900, 700, maximized = true), WindowGeometry.load(file), "the restore size is kept")
    }

    @Test
    fun `out-of-range, garbled and missing geometry files are ignored`() {
        val file = File(dir, "window.properties")
        assertNull(WindowGeometry.load(file))
        // Width 100 and height 99999 are out of range, abc does not parse and the last text lacks
        // a width; each makes load return null.
        for (text in listOf("width=100\nheight=700", "width=900\nheight=99999", "width=abc\nheight=700", "height=700")) {
            file.writeText(text)
            assertNull(WindowGeometry.load(file), text)
        }
        // An unreadable maximized value does not reject the file; it is read as false.
        file.writeText("width=900\nheight=700\nmaximized=maybe")
        assertEquals(WindowGeometry(900, 700, maximized = false), WindowGeometry.load(file))
    }

    @Test
    fun `database is opened on the scope in the data directory and closed with it`() = runBlocking {
        val file = databaseFile()
        // Deleting first means the isFile check below proves that the open created the file.
        file.delete()
        // Follows from dataDirectory on a system other than Windows or mac with XDG_DATA_HOME set.
        assertEquals(File(System.getenv("XDG_DATA_HOME"), "Vesti/vesti.db").absolutePath, file.absolutePath)
        val database = Database(BundledSQLiteDriver(), file.absolutePath)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // join waits for the open launched on the IO dispatcher.
        initDatabase(scope, database).join()
        assertTrue(file.isFile)
        releaseResources(scope, database)
        assertFalse(scope.isActive)
    }

    @Test
    fun `wayland scale comes from kscreen-doctor, else from wayland-info, within its bounds`() {
        // The disabled output is not used despite its scale of 3.0; the expected 2.0 belongs to
        // the enabled output at priority 1, not to 1.5 at priority 2.
        fake("kscreen-doctor", """{"outputs": [
            {"enabled": false, "priority": 0, "scale": 3.0},
            {"enabled": true, "priority": 2, "scale": 1.5},
            {"enabled": true, "priority": 1, "scale": 2.0}]}""")
        fake("wayland-info", waylandInfo(mode = 3000))
        assertEquals(2.0f, waylandUiScale(1.0f))
        assertEquals(2.5f, waylandUiScale(2.5f), "a smaller detected scale is not applied")

        fake("kscreen-doctor", null)
        // With kscreen-doctor removed, wayland-info is used: a mode width of 3000 over a logical
        // width of 2000 gives 1.5.
        assertEquals(1.5f, waylandUiScale(1.0f))
        fake("wayland-info", waylandInfo(mode = 9000))
        // 9000 over 2000 gives 4.5, which is out of bounds, so the passed 1.0 comes back.
        assertEquals(1.0f, waylandUiScale(1.0f), "a scale above 4 is ignored")
    }

    @Test
    fun `build info is filled in by the build and shown by the update service`() {
        val info = DesktopBuildInfo.load()
        assertEquals("0.1.0", info.versionName)
        assertTrue(info.versionCode > 0 && info.buildTime > 0)
        assertEquals("Vesti/0.1.0 (Desktop)", USER_AGENT)
        // A fixed buildTime replaces the build's own, so the expected label text is stable.
        val service = DesktopUpdateService(info.copy(buildTime = 1796983200000), File(dir, "app"), USER_AGENT)
        assertEquals("0.1.0 (2026-12-11 10:00)", service.currentVersionLabel)
    }

    /** A command on the test JVM's PATH (target/fake-bin, set by the build) that prints [output]; null removes it. */
    private fun fake(name: String, output: String?) {
        val file = File("target/fake-bin", name)
        if (output == null) {
            file.delete()
            return
        }
        file.parentFile.mkdirs()
        // The quoted heredoc prints the output verbatim, with no shell expansion of dollar signs
        // or backslashes.
        file.writeText("#!/bin/sh\ncat <<'EOF'\n$output\nEOF\n")
        // Without the executable bit, the script on PATH could not be run as a command.
        file.setExecutable(true)
    }

    /**
     * Mimics wayland-info output: a wl_output whose mode width is the parameter and an xdg_output
     * with a logical width of 2000; the tests expect their ratio as the scale.
     */
    private fun waylandInfo(mode: Int) = """
        interface: 'wl_output',                                  version:  4, name: 3
        	physical_width: 600 mm, physical_height: 340 mm,
        	mode:
        		width: $mode px, height: 1200 px, refresh: 60.000 Hz,
        interface: 'zxdg_output_manager_v1',                     version:  3, name: 4
        	xdg_output_v1
        		logical_x: 0, logical_y: 0
        		logical_width: 2000, logical_height: 800
    """.trimIndent()
}
