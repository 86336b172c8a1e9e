/*
 * Tests parseBuildMetadata on JSON assembled from entry strings: selecting the entry by flavor,
 * defaulting a missing sha256 to empty, and returning null for malformed input, an absent flavor
 * or a removed required field.
 */
package org.obtevia.update

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class UpdateManifestTest {
    private fun metadata(vararg builds: String) = """{"builds": [${builds.joinToString()}]}"""

    private val beta = """{"flavor": "appimage-beta", "versionName": "0.2.0", "versionCode": 2,
        "buildTime": 1765400000000, "apk": "http://127.0.0.1/Vesti.AppImage", "sha256": "ab12"}"""

    @Test
    fun `the entry of the expected flavor is taken`() {
        // Listed first and with a higher versionCode, so the entry must be chosen by flavor, not
        // by order or version.
        val other = """{"flavor": "apk", "versionCode": 9, "buildTime": 1, "apk": "http://127.0.0.1/v.apk"}"""
        assertEquals(
            UpdateManifest("http://127.0.0.1/Vesti.AppImage", "ab12", "0.2.0", 2, 1765400000000),
            parseBuildMetadata(metadata(other, beta), "appimage-beta"),
        )
        assertEquals("", parseBuildMetadata(metadata(beta.replace("\"sha256\": \"ab12\"", "\"x\": 0")), "appimage-beta")?.sha256)
    }

    @Test
    fun `malformed json, a missing flavor and an incomplete entry give null`() {
        assertNull(parseBuildMetadata("{\"builds\": [", "appimage-beta"))
        assertNull(parseBuildMetadata(metadata(beta), "appimage"))
        for (field in listOf("apk", "versionCode", "buildTime")) {
            // Prefixing a key with an underscore hides the field while keeping the JSON valid.
            assertNull(parseBuildMetadata(metadata(beta.replace("\"$field\"", "\"_$field\"")), "appimage-beta"), field)
        }
    }
}
