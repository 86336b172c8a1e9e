package org.obtevia.desktop.update

import java.util.Properties

/**
 * Reads the version name, version code and build time from desktop-build.properties on the
 * classpath. If the file or a key is missing, or a number fails to parse, it falls back to "dev",
 * 0 and 0.
 */
data class DesktopBuildInfo(
    val versionName: String,
    val versionCode: Int,
    val buildTime: Long,
) {
    companion object {
        private const val RESOURCE = "desktop-build.properties"

        fun load(): DesktopBuildInfo {
            val props = Properties()
            val stream = DesktopBuildInfo::class.java.classLoader
                .getResourceAsStream(RESOURCE)
            // A missing resource gives a null stream, which leaves props empty.
            stream?.use { props.load(it) }

            return DesktopBuildInfo(
                versionName = props.getProperty("versionName") ?: "dev",
                versionCode = props.getProperty("versionCode")?.toIntOrNull() ?: 0,
                buildTime = props.getProperty("buildTime")?.toLongOrNull() ?: 0L,
            )
        }
    }
}
