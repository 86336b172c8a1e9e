/*
 * Builds the desktop application's composable root: it opens a bundled-driver SQLite database at
 * databaseFile, creates an IO coroutine scope, calls initDatabase once on first composition and
 * releaseResources on dispose. Window size and placement are read from a properties file in the
 * data directory. They are written back by closeApp, which serves both the window's close request
 * and the platform's exit-for-update. The window content gets a density rebuilt from
 * waylandUiScale.
 */
package org.obtevia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.rememberWindowState
import androidx.sqlite.driver.bundled.BundledSQLiteDriver

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

import org.jetbrains.compose.resources.painterResource
import org.obtevia.db.Database
import org.obtevia.desktop.resources.Res
import org.obtevia.desktop.resources.icon
import org.obtevia.ui.VestiApp

internal object ComposableSingletons {
    /**
     * The lambda runs in ApplicationScope, which supplies exitApplication; each remember keeps its
     * database, scope or state across recompositions.
     */
    val vestiApplication: @Composable ApplicationScope.() -> Unit = {
        val database = remember { Database(BundledSQLiteDriver(), databaseFile().absolutePath) }
        val scope = remember { CoroutineScope(SupervisorJob() + Dispatchers.IO) }
        LaunchedEffect(Unit) { initDatabase(scope, database) }
        DisposableEffect(Unit) { onDispose { releaseResources(scope, database) } }

        val geometryFile = remember { File(dataDirectory(), "window.properties") }
        val savedGeometry = remember { WindowGeometry.load(geometryFile) }
        val initialSize =
            if (savedGeometry != null && !savedGeometry.maximized) {
                // A saved non-maximized 900 by 700 geometry opens a floating 900.dp by 700.dp
                // window.
                DpSize(savedGeometry.width.dp, savedGeometry.height.dp)
            } else {
                // Used when nothing is saved or the saved window was maximized; the window then
                // starts maximized with this as its restore size.
                DpSize(1100.dp, 800.dp)
            }
        val windowState =
            rememberWindowState(
                placement =
                    if (savedGeometry != null && !savedGeometry.maximized) WindowPlacement.Floating
                    else WindowPlacement.Maximized,
                size = initialSize,
            )
        // Geometri tersimpan diterapkan setelah frame pertama; baru setelah itu penulisan diizinkan.
        val geometryReady = remember { mutableStateOf(false) }
        // Ukuran restore terakhir yang terekam; closeApp menyimpan nilai ini, bukan windowState.size.
        // closeApp dipakai oleh callback onCloseRequest Window dan oleh exit-for-update platform.
        val restoreSize = remember { mutableStateOf(initialSize) }
        val closeApp = remember(windowState, geometryFile, this) {
            {
                // Geometry is written before exitApplication ends the composition, while
                // windowState is still live.
                persistGeometry(windowState, restoreSize.value, geometryFile)
                exitApplication()
            }
        }
        // Desktop platform routes exit-for-update through closeApp; wired before [Window] is composed.
        val platform = remember { DesktopVestiPlatform() }
        platform.exitForUpdate = closeApp

        Window(
            onCloseRequest = closeApp,
            state = windowState,
            title = "Vesti",
            icon = painterResource(Res.drawable.icon),
        ) {
            // Prints a startup marker to standard output once the window content first composes.
            LaunchedEffect(Unit) { println("vesti: first composition committed") }
            // Pasang geometri tersimpan sekali (menunggu frame-pertama), baru izinkan persist.
            LaunchedEffect(Unit) {
                // With no saved geometry or a maximized one, both delays are skipped and
                // geometryReady turns true at once.
                if (savedGeometry != null && !savedGeometry.maximized) {
                    // In the restore case, geometryReady turns true 600 ms after first
                    // composition.
                    delay(400)
                    // Terapkan ukuran tersimpan sebagai dp.
                    windowState.size = DpSize(savedGeometry.width.dp, savedGeometry.height.dp)
                    // Tahan persist 200 ms setelah ukuran diterapkan.
                    delay(200)
                }
                // geometryReady is passed to onWindowChanged below.
                geometryReady.value = true
            }
            // Persist setiap perubahan placement/ukuran.
            LaunchedEffect(windowState) {
                // collectLatest cancels an unfinished onWindowChanged when a new placement and
                // size pair arrives.
                snapshotFlow { windowState.placement to windowState.size }
                    .collectLatest { onWindowChanged(windowState, geometryFile, geometryReady, restoreSize) }
            }
            val toolkitDensity = LocalDensity.current
            // The scale from waylandUiScale is applied here as a uniform density override.
            val uiScale = remember(toolkitDensity.density) { waylandUiScale(toolkitDensity.density) }
            // Only density is replaced and the toolkit fontScale is kept; if waylandUiScale yields
            // 1.5, one dp renders as 1.5 pixels.
            val uiDensity = remember(uiScale, toolkitDensity.fontScale) {
                Density(density = uiScale, fontScale = toolkitDensity.fontScale)
            }
            // VestiApp receives the rebuilt density along with the platform whose exitForUpdate
            // was set above.
            VestiApp(platform = platform, database = database, userAgent = USER_AGENT, density = uiDensity)
        }
    }
}
