/*
 * Registers drawables by name. The single entry, icon, has one item with no qualifiers, pointing
 * at drawable/icon.png under the MD prefix.
 */
@file:OptIn(InternalResourceApi::class)

package org.obtevia.desktop.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash

private const val MD: String = "composeResources/org.obtevia.desktop.resources/"

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // The key "icon" is the name under which Res.allDrawableResources returns this resource.
  map.put("icon", Res.drawable.icon)
}

@delegate:ResourceContentHash(2083028233)
internal val Res.drawable.icon: org.jetbrains.compose.resources.DrawableResource by lazy {
      org.jetbrains.compose.resources.DrawableResource(
  "drawable:icon",
    setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/icon.png", -1, -1),
    )
)
    }
