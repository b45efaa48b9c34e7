/*
 * Returns the inverse of cleared: true gives false, false gives true.
 */
package studio.bellelio

internal suspend fun chatNegateBoolean(cleared: Boolean): Boolean = !cleared
