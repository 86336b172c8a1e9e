package org.obtevia.ui.updates

import org.obtevia.update.UpdateManifest

/** What the UI needs of a platform's self-update. */
interface UpdateService {
    val currentVersionCode: Int
    val currentBuildTime: Long
    val currentVersionLabel: String

    /**
     * UpdatePrompt treats null as nothing to offer.
     */
    suspend fun fetchLatest(): UpdateManifest?

    fun isDismissed(buildTime: Long): Boolean

    /**
     * isDismissed is later asked with this same buildTime.
     */
    fun dismiss(buildTime: Long)

    /** Downloads and installs [manifest]; [onProgress] gets the fraction done, or null when the size is unknown. */
    suspend fun install(manifest: UpdateManifest, onProgress: (Double?) -> Unit): UpdateInstallResult
}

/**
 * Every install ends in one of these; RestartRequired makes the prompt call exitForUpdate.
 */
sealed interface UpdateInstallResult {
    data object RestartRequired : UpdateInstallResult

    data class Failed(val message: String) : UpdateInstallResult
}
