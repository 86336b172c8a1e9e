/*
 * Tests DesktopUpdateService end to end against a loopback HTTP server that serves a metadata JSON
 * and a small shell-script build. Each test creates services over the same temporary AppImage and
 * dismissed-file, varying only versionCode and buildTime, to check fetching, offering, swapping in
 * and checksum failure. The server starts in the property initializer and is stopped after each
 * test.
 */
package org.obtevia.desktop.update

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.obtevia.ui.updates.UpdateInstallResult
import org.obtevia.ui.updates.offers

class DesktopUpdateServiceTest {
    private val dir = Files.createTempDirectory("vesti-update").toFile()
    /**
     * The file being replaced; its old content lets a test tell whether a swap happened.
     */
    private val appImage = File(dir, "Vesti.AppImage").apply { writeText("old build") }
    private val newBuild = "#!/bin/sh\necho new build\n".toByteArray()
    /**
     * Lowercase hex SHA-256 of the new build, published in the metadata so the download can be
     * verified.
     */
    private val sha256 = MessageDigest.getInstance("SHA-256").digest(newBuild).joinToString("") { "%02x".format(it) }
    /**
     * Port 0 picks a free port; the metadata embeds it through address.port, which is read after
     * the bind.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        serve("/Vesti-0.2.0.AppImage", newBuild)
        // appimage-beta is the entry the service must select; versionCode 2 and buildTime 2000
        // exceed the default service's 1 and 1000.
        serve("/metadata.json", """{"builds": [{"flavor": "appimage-beta", "versionName": "0.2.0", "versionCode": 2,
            "buildTime": 2000, "apk": "http://127.0.0.1:${address.port}/Vesti-0.2.0.AppImage", "sha256": "$sha256"}]}""".toByteArray())
        start()
    }
    private val base: String get() = "http://127.0.0.1:${server.address.port}"

    private fun HttpServer.serve(path: String, body: ByteArray) = createContext(path) { exchange ->
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    /**
     * The defaults describe an older running build: versionCode 1 and buildTime 1000.
     */
    private fun service(versionCode: Int = 1, buildTime: Long = 1000) = DesktopUpdateService(
        DesktopBuildInfo("0.1.0", versionCode, buildTime), appImage, "Vesti/test",
        manifestUrl = "$base/metadata.json", dismissedFile = File(dir, "updates.properties"),
    )

    @AfterTest
    fun stop() = server.stop(0)

    @Test
    fun `the appimage-beta build is fetched, downloaded and swapped in, still executable`() = runBlocking {
        // Set before the swap, so the later canExecute check shows that the permission carries
        // over to the new file.
        appImage.setExecutable(true)
        val manifest = service().fetchLatest()!!
        assertEquals("0.2.0", manifest.versionName)
        assertTrue(service().offers(manifest))
        var progress: Double? = null
        // Calls replaceAppImage rather than install, so only the file swap and the progress are
        // checked.
        service().replaceAppImage(manifest) { progress = it }
        assertContentEquals(newBuild, appImage.readBytes())
        assertTrue(appImage.canExecute())
        assertEquals(1.0, progress)
    }

    @Test
    fun `a checksum mismatch fails and leaves the old file in place`() = runBlocking {
        // Replacing the published hash forces a mismatch with the downloaded bytes.
        val manifest = service().fetchLatest()!!.copy(sha256 = "0".repeat(64))
        assertIs<UpdateInstallResult.Failed>(service().install(manifest) {})
        assertEquals("old build", appImage.readText())
        // The folder holds only the AppImage, so no partial download or temporary file is left
        // behind.
        assertEquals(listOf(appImage.name), dir.list()!!.toList())
    }

    @Test
    fun `only a newer build is offered, and a dismissed one stays dismissed`() = runBlocking {
        val manifest = service().fetchLatest()!!
        assertFalse(service(versionCode = 3).offers(manifest), "an older version code")
        // versionCode 2 with buildTime 2000 equals the manifest exactly, so neither rule of offers
        // applies.
        assertFalse(service(versionCode = 2, buildTime = 2000).offers(manifest), "the running build")
        assertTrue(service(versionCode = 2, buildTime = 1500).offers(manifest), "the same version code, built later")

        // Each call makes a new service, so the dismissal is seen below only if it persists
        // through the shared dismissedFile.
        service().dismiss(manifest.buildTime)
        assertFalse(service().offers(manifest))
        // A build with a different buildTime is not covered by the dismissal.
        assertTrue(service().offers(manifest.copy(buildTime = 3000)))
    }
}
