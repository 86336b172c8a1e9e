/*
 * Builds the UI root: a density override, the Material theme and a full-size surface that shows
 * the update prompt only when the platform provides an update service.
 */
package org.obtevia.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import org.obtevia.db.Database
import org.obtevia.ui.updates.UpdatePrompt

/** The UI's root: everything under it is laid out at [density] (the launcher's Wayland scale). */
@Composable
fun VestiApp(platform: VestiPlatform, database: Database, userAgent: String, density: Density) {
    // Providing LocalDensity here rescales every dp and sp below it, e.g. at density 2, 16 dp is
    // drawn as 32 pixels.
    CompositionLocalProvider(LocalDensity provides density) {
        MaterialTheme {
            Surface(Modifier.fillMaxSize()) {
                // A successful install ends in the platform's exitForUpdate.
                platform.updateService?.let { UpdatePrompt(it) { platform.exitForUpdate() } }
            }
        }
    }
}
