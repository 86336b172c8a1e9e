/*
 * Prefixes relative paths with this module's composeResources folder for readBytes and getUri. The
 * empty nested objects only act as receivers for extension properties such as Res.drawable.icon.
 */
package org.obtevia.desktop.resources

internal object Res {
  suspend fun readBytes(path: String): ByteArray = org.jetbrains.compose.resources.readResourceBytes("composeResources/org.obtevia.desktop.resources/${path}")

  fun getUri(path: String): String = org.jetbrains.compose.resources.getResourceUri("composeResources/org.obtevia.desktop.resources/${path}")

  internal object drawable

  internal object string

  internal object array

  internal object plurals

  internal object font
}
