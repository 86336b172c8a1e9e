package org.obtevia.desktop.update

import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Properties
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.obtevia.desktop.dataDirectory
import org.obtevia.ui.updates.UpdateInstallResult
import org.obtevia.ui.updates.UpdateService
import org.obtevia.update.UpdateManifest
import org.obtevia.update.parseBuildMetadata

/**
 * AppImage self-update.
 *
 * Fetches the build-metadata JSON, downloads the AppImage it names, verifies
 * it against the published SHA-256 when one is given, swaps it in for the one
 * ($APPIMAGE) the user actually launched, and restarts it.
 *
 * Only available when running inside an actual AppImage — `APPIMAGE` is set by
 * the AppImage runtime. Without it there is no file to update, so
 * [forCurrentBuild] returns null.
 */
class DesktopUpdateService(
    private val buildInfo: DesktopBuildInfo,
    private val appImage: File,
    private val userAgent: String,
    private val manifestUrl: String = UPDATE_METADATA_URL,
    private val dismissedFile: File = File(dataDirectory(), "updates.properties"),
) : UpdateService {

    override val currentVersionCode: Int = buildInfo.versionCode

    override val currentBuildTime: Long = buildInfo.buildTime

    override val currentVersionLabel: String = buildString {
        append(buildInfo.versionName)
        // A non-positive build time means unknown, so only the version name is shown. The date is
        // rendered in UTC.
        if (currentBuildTime > 0L) {
            append(" (")
            append(BUILD_DATE_FORMAT.format(Instant.ofEpochMilli(currentBuildTime)))
            append(")")
        }
    }

    override suspend fun fetchLatest(): UpdateManifest? = withContext(Dispatchers.IO) {
        // Any network or read failure yields null, meaning no update is offered.
        runCatching {
            val connection = URI(manifestUrl).toURL().openConnection() as HttpURLConnection
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.instanceFollowRedirects = true
            connection.setRequestProperty("User-Agent", userAgent)
            connection.setRequestProperty("Accept", "application/json")
            connection.inputStream.use { it.readBytes().decodeToString() }
                .also { connection.disconnect() }
        }.getOrNull()?.let { json ->
            // This updater only reads the AppImage beta flavor's entry.
            parseBuildMetadata(json, expectedFlavor = "appimage-beta")
        }
    }

    /**
     * A missing or unreadable file reads as 0.
     */
    override fun isDismissed(buildTime: Long): Boolean = readDismissed() == buildTime

    override fun dismiss(buildTime: Long) {
        runCatching {
            // Only one build is remembered. Dismissing another build overwrites the earlier one.
            val properties = Properties().apply { setProperty(DISMISSED_KEY, buildTime.toString()) }
            dismissedFile.parentFile?.mkdirs()
            dismissedFile.writer(Charsets.UTF_8).use { writer ->
                properties.store(writer, "Vesti update prompts")
            }
        }.onFailure { println("vesti: could not remember the dismissed update: $it") }
    }

    override suspend fun install(
        manifest: UpdateManifest,
        onProgress: (Double?) -> Unit,
    ): UpdateInstallResult = withContext(Dispatchers.IO) {
        runCatching {
            replaceAppImage(manifest, onProgress)
            // By this point the file is already replaced. A failed relaunch only changes the
            // message.
            if (scheduleRestart()) UpdateInstallResult.RestartRequired
            else UpdateInstallResult.Failed("The update is installed, but it could not be started; reopen Vesti")
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            println("vesti: desktop update failed: $error")
            UpdateInstallResult.Failed(error.message ?: "Could not install the update")
        }
    }

    internal fun replaceAppImage(manifest: UpdateManifest, onProgress: (Double?) -> Unit) {
        // Resolved at install time, so a symlinked $APPIMAGE targets whatever
        // file it points to now.
        val target = appImage.toPath().toRealPath()
        check(Files.isRegularFile(target)) { "the AppImage is gone: $target" }
        // Staged next to the real file so the final swap can be a
        // same-filesystem rename, not a copy.
        val staging = target.parent ?: error("the AppImage has no directory")
        check(Files.isWritable(staging)) { "the AppImage's directory is not writable: $staging" }

        // The dot prefix keeps the staging file hidden. On POSIX a temp file is created
        // owner-only, so the permissions below must be restored before the swap.
        val partial = Files.createTempFile(staging, ".vesti-update-", ".part")
        try {
            download(manifest, partial, onProgress)
            // Copies the current AppImage's mode. A non-POSIX filesystem yields null and this step
            // is skipped.
            runCatching { Files.getPosixFilePermissions(target) }.getOrNull()
                ?.let { Files.setPosixFilePermissions(partial, it) }
            // Executable for everyone (ownerOnly = false), whether or not the copy above ran.
            partial.toFile().setExecutable(true, false)
            try {
                // The rename replaces the directory entry only. On POSIX the running process keeps
                // its already-open old file, so overwriting the running AppImage is allowed.
                Files.move(partial, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (_: AtomicMoveNotSupportedException) {
                // This fallback still replaces the file, but other processes may briefly see the
                // swap happen in steps.
                Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING)
            }
        } catch (error: Throwable) {
            Files.deleteIfExists(partial)
            throw error
        }
    }

    private fun download(manifest: UpdateManifest, dest: Path, onProgress: (Double?) -> Unit) {
        val connection = URI(manifest.apk).toURL().openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.instanceFollowRedirects = true
        connection.setRequestProperty("User-Agent", userAgent)
        try {
            // A length of -1 (unknown) or 0 becomes null, and progress is then reported as
            // indeterminate.
            val total = connection.contentLengthLong.takeIf { it > 0L }
            val digest = MessageDigest.getInstance("SHA-256")
            var received = 0L
            connection.inputStream.use { input ->
                dest.toFile().outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        received += read
                        // Fraction of the download done, e.g. 32 MiB of 64 MiB gives 0.5.
                        onProgress(total?.let { received.toDouble() / it })
                    }
                }
            }
            // Verified only when the manifest publishes a checksum.
            if (manifest.sha256.isNotBlank()) {
                // Lowercase hex, 64 characters. The published value may use either case.
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                check(actual.equals(manifest.sha256, ignoreCase = true)) {
                    "The downloaded AppImage does not match its published checksum"
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    // One shell waits for *this* pid to exit and then execs the same path.
    private fun scheduleRestart(): Boolean = runCatching {
        val pid = ProcessHandle.current().pid()
        // The AppImage path is passed as "$1", with "vesti-restart" as $0, so it is never spliced
        // into the script text. The shell polls `kill -0` every 0.2 s until this pid exits and
        // then execs the launched path, which may still be the symlink.
        ProcessBuilder(
            "sh", "-c", """while kill -0 $pid 2>/dev/null; do sleep 0.2; done; exec "$1"""", "vesti-restart",
            appImage.absolutePath,
        ).start()
    }.isSuccess

    private fun readDismissed(): Long = runCatching {
        val properties = Properties()
        dismissedFile.reader(Charsets.UTF_8).use(properties::load)
        properties.getProperty(DISMISSED_KEY)?.toLongOrNull()
    }.getOrNull() ?: 0L

    companion object {
        /** The build-metadata descriptor fetched by default. */
        const val UPDATE_METADATA_URL: String = "https://updates.example/releases/metadata.json"

        private const val DISMISSED_KEY = "dismissedBuildTime"
        private val BUILD_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC)

        /**
         * The service for the build that's actually running, or null when it
         * isn't running from an AppImage.
         */
        fun forCurrentBuild(): DesktopUpdateService? {
            val appImage = runningAppImage() ?: return null
            val buildInfo = DesktopBuildInfo.load()
            return DesktopUpdateService(
                buildInfo = buildInfo,
                appImage = appImage,
                userAgent = "Vesti/${buildInfo.versionName} (Desktop)",
                manifestUrl = System.getenv("VESTI_UPDATE_URL") ?: UPDATE_METADATA_URL,
            )
        }

        /** The AppImage named by the `APPIMAGE` environment variable, or null
         *  when it is unset, blank or not an existing file. */
        fun runningAppImage(): File? =
            System.getenv("APPIMAGE")?.takeIf { it.isNotBlank() }?.let(::File)?.takeIf { it.isFile }
    }
}
