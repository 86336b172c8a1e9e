package org.obtevia.desktop

import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Best-effort UI scale for Wayland sessions.
 *
 * Detection uses common compositor tooling when present:
 * - Wayland session via `XDG_SESSION_TYPE` or `WAYLAND_DISPLAY` on Linux.
 * - Then `kscreen-doctor -j` when available (KDE Plasma).
 * - Else `wayland-info`: `wl_output` mode width vs xdg-output `logical_width`.
 *
 * The detected scale is used only if it is larger than [current] and at most 4; otherwise [current] is returned.
 */
fun waylandUiScale(current: Float): Float {
    if (!isWaylandSession()) return current
    val detected = kscreenScale() ?: waylandInfoScale() ?: return current
    // The 0.01 margin keeps a scale that merely matches current from counting as larger; anything
    // above 4 is ignored.
    return if (detected > current + 0.01f && detected <= 4.0f) detected else current
}

private fun isWaylandSession(): Boolean {
    if (!System.getProperty("os.name").lowercase(Locale.ROOT).contains("linux")) return false
    return System.getenv("XDG_SESSION_TYPE")?.equals("wayland", ignoreCase = true) == true ||
        !System.getenv("WAYLAND_DISPLAY").isNullOrBlank()
}

/** KDE Plasma: `scale` of the enabled output with the lowest `priority` from `kscreen-doctor -j`. */
private fun kscreenScale(): Float? {
    val raw = runCommand("kscreen-doctor", "-j") ?: return null
    return runCatching {
        val root = Json.parseToJsonElement(raw).jsonObject
        val outputs = root["outputs"]?.jsonArray?.map { it.jsonObject } ?: return@runCatching null
        val primary =
            outputs
                .filter { it["enabled"]?.jsonPrimitive?.booleanOrNull == true }
                .minByOrNull { it["priority"]?.jsonPrimitive?.intOrNull ?: Int.MAX_VALUE }
                ?: return@runCatching null
        primary["scale"]?.jsonPrimitive?.floatOrNull
    }.getOrNull()?.takeIf { it in 1.01f..4.0f }
}

/** Scale from `wayland-info`: first `wl_output` mode width ÷ first xdg-output `logical_width`. */
private fun waylandInfoScale(): Float? {
    val raw = runCommand("wayland-info") ?: return null
    val modeWidth =
        raw
            .substringAfter("interface: 'wl_output'", "")
            .let { Regex("""(?m)^\s*width:\s*(\d+)\s*px""").find(it)?.groupValues?.get(1)?.toIntOrNull() } ?: return null
    val logicalWidth =
        raw
            .substringAfter("xdg_output_v1", "")
            .let { Regex("""(?m)^\s*logical_width:\s*(\d+)""").find(it)?.groupValues?.get(1)?.toIntOrNull() } ?: return null
    if (logicalWidth <= 0) return null
    // For example, a 3840 px mode over a 1920 logical width gives 2.0.
    val scale = modeWidth.toFloat() / logicalWidth
    // Ratios below 1.01 count as unscaled and yield null.
    return scale.takeIf { it in 1.01f..4.0f }
}

private fun runCommand(vararg command: String): String? =
    runCatching {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        // Output is read to end of stream before waiting, so the child cannot stall on a full
        // pipe; the 2-second limit starts only after the stream closes.
        val text = process.inputStream.bufferedReader().use { it.readText() }
        if (!process.waitFor(2, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            null
        } else {
            // Any nonzero exit yields null, even if text was printed.
            text.takeIf { process.exitValue() == 0 }
        }
    }.getOrNull()
