/*
 * Builds maps from resource name to Compose resource object, one per resource kind, and exposes
 * them as the actual extension properties on Res. Each map is filled by a lazy delegate on first
 * access. Only the drawable map calls a collector, so the string, string array, plural and font
 * maps stay empty. Later reads return the same map instance.
 */
@file:OptIn(InternalResourceApi::class)

package org.obtevia.desktop.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The default lazy mode is synchronized, so concurrent first reads run the collector only once.
 * The mutable map is exposed only as a read-only Map.
 */
private val allDrawableResourcesLazy: Map<String, DrawableResource> by lazy {
    mutableMapOf<String, DrawableResource>().also {
        _collectCommonMainDrawable0Resources(it)
    }
}

private val allStringResourcesLazy: Map<String, StringResource> by lazy {
    mutableMapOf<String, StringResource>().also {
    }
}

private val allStringArrayResourcesLazy: Map<String, StringArrayResource> by lazy {
    mutableMapOf<String, StringArrayResource>().also {
    }
}

private val allPluralStringResourcesLazy: Map<String, PluralStringResource> by lazy {
    mutableMapOf<String, PluralStringResource>().also {
    }
}

private val allFontResourcesLazy: Map<String, FontResource> by lazy {
    mutableMapOf<String, FontResource>().also {
    }
}

internal actual val Res.allDrawableResources: Map<String, DrawableResource>
    get() = allDrawableResourcesLazy

internal actual val Res.allStringResources: Map<String, StringResource>
    get() = allStringResourcesLazy

internal actual val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = allStringArrayResourcesLazy

internal actual val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = allPluralStringResourcesLazy

internal actual val Res.allFontResources: Map<String, FontResource>
    get() = allFontResourcesLazy
