/*
 * Persists a window's width, height and maximized flag as a properties file and reads them back.
 * save writes a temp file, then moves it over the target. load returns null if the file is missing
 * or unreadable, a size is absent or non-numeric, or a size is out of bounds; a bad or missing
 * maximized value becomes false.
 */
package org.obtevia.desktop

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Properties

/**
 * Persisted window size and maximized state.
 */
data class WindowGeometry(
    val width: Int,
    val height: Int,
    val maximized: Boolean,
) {
    fun save(file: File) {
        file.parentFile?.mkdirs()
        // The temp file sits in the target's directory, so the later move stays on one file
        // system.
        val tmp = File.createTempFile("window", ".properties.tmp", file.parentFile)
        try {
            tmp.outputStream().use { stream ->
                Properties().apply {
                    setProperty(KEY_WIDTH, width.toString())
                    setProperty(KEY_HEIGHT, height.toString())
                    setProperty(KEY_MAXIMIZED, maximized.toString())
                }.store(stream, "Vesti desktop window geometry")
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move there is nothing left to delete; if writing or moving
            // failed, this removes the leftover temp file.
            tmp.delete()
        }
    }

    companion object {
        private const val KEY_WIDTH = "width"
        private const val KEY_HEIGHT = "height"
        private const val KEY_MAXIMIZED = "maximized"

        private const val MIN_WIDTH = 320
        private const val MIN_HEIGHT = 240
        private const val MAX_WIDTH = 20_000
        private const val MAX_HEIGHT = 20_000

        fun load(file: File): WindowGeometry? {
            if (!file.isFile) return null
            val props = runCatching {
                Properties().also { p -> file.inputStream().use(p::load) }
            }.getOrNull() ?: return null
            val width = props.getProperty(KEY_WIDTH)?.toIntOrNull() ?: return null
            val height = props.getProperty(KEY_HEIGHT)?.toIntOrNull() ?: return null
            // For example, a stored width of 200 is below 320, so the whole geometry is discarded.
            if (width !in MIN_WIDTH..MAX_WIDTH || height !in MIN_HEIGHT..MAX_HEIGHT) return null
            val maximized = props.getProperty(KEY_MAXIMIZED)?.toBooleanStrictOrNull() ?: false
            return WindowGeometry(width, height, maximized)
        }
    }
}
