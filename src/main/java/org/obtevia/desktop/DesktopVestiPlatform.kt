package org.obtevia.desktop

import org.obtevia.desktop.update.DesktopUpdateService
import org.obtevia.ui.VestiPlatform
import org.obtevia.ui.updates.UpdateService

class DesktopVestiPlatform : VestiPlatform {
    /**
     * When this is null, VestiApp shows no update prompt.
     */
    override val updateService: UpdateService? = DesktopUpdateService.forCurrentBuild()

    /** Set by the launcher to its closeApp, which saves the geometry and exits. */
    override var exitForUpdate: () -> Unit = {}
}
