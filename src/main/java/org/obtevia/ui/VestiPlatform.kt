package org.obtevia.ui

import org.obtevia.ui.updates.UpdateService

/** What the host platform hands the UI. */
interface VestiPlatform {
    /**
     * Null when the platform has no self-update; then no prompt is shown.
     */
    val updateService: UpdateService?
    val exitForUpdate: () -> Unit
}
