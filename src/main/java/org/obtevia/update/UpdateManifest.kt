package org.obtevia.update

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** One build offered by the build-metadata JSON; [apk] is its download URL, [sha256] "" when none is published. */
data class UpdateManifest(
    val apk: String,
    val sha256: String,
    val versionName: String,
    val versionCode: Int,
    val buildTime: Long,
)

/**
 * The entry of [expectedFlavor] in `{"builds": [{"flavor": …, "apk": …, …}]}`; null for malformed JSON,
 * no such entry, or an entry lacking `apk`, `versionCode` or `buildTime`.
 */
fun parseBuildMetadata(json: String, expectedFlavor: String): UpdateManifest? = runCatching {
    /**
     * runCatching is inline, so return null leaves parseBuildMetadata directly; if a flavor
     * repeats, its first entry wins.
     */
    val entry = Json.parseToJsonElement(json).jsonObject["builds"]?.jsonArray
        ?.map { it.jsonObject }
        ?.firstOrNull { it["flavor"]?.jsonPrimitive?.contentOrNull == expectedFlavor }
        ?: return null
    /**
     * A field holding an object or array throws here, and runCatching turns that into null.
     */
    fun field(name: String) = entry[name]?.jsonPrimitive
    /**
     * A missing sha256 or versionName becomes "" instead of rejecting the entry.
     */
    UpdateManifest(
        apk = field("apk")?.contentOrNull ?: return null,
        sha256 = field("sha256")?.contentOrNull.orEmpty(),
        versionName = field("versionName")?.contentOrNull.orEmpty(),
        versionCode = field("versionCode")?.intOrNull ?: return null,
        buildTime = field("buildTime")?.longOrNull ?: return null,
    )
}.getOrNull()
