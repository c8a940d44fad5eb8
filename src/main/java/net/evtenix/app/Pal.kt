/*
 * Holds the app's fixed colors as ARGB ints and picks a dark or light variant of each from one
 * flag; parse turns a color string into an int.
 */
package net.evtenix.app

import android.graphics.Color

/** Brand palette with dark/light helpers. */
object Pal {
    const val ACCENT = 0xFFEA580C.toInt()
    const val ACCENT_TEXT_LIGHT = 0xFFC2410C.toInt()
    const val DANGER = 0xFFEF4444.toInt()

    fun bg(dark: Boolean) = if (dark) 0xFF15120F.toInt() else 0xFFFAFAF9.toInt()
    fun card(dark: Boolean) = if (dark) 0xFF1D1A16.toInt() else 0xFFFFFFFF.toInt()
    fun text(dark: Boolean) = if (dark) 0xFFFAFAF9.toInt() else 0xFF2A2622.toInt()
    fun text2(dark: Boolean) = if (dark) 0xFFA8A29E.toInt() else 0xFF78716C.toInt()
    fun line(dark: Boolean) = if (dark) 0xFF38322D.toInt() else 0xFFE8E4DC.toInt()
    fun subtle(dark: Boolean) = if (dark) 0xFF2A2622.toInt() else 0xFFF5F5F4.toInt()
    /**
     * The dark theme uses ACCENT itself, while light uses the separate text variant.
     */
    fun accent(dark: Boolean) = if (dark) ACCENT else ACCENT_TEXT_LIGHT
    fun danger(dark: Boolean) = if (dark) DANGER else 0xFFDC2626.toInt()

    /**
     * Returns null for null, empty or blank input and for any string Color.parseColor rejects, so
     * callers can fall back with ?:.
     */
    fun parse(hex: String?): Int? = try { if (hex.isNullOrBlank()) null else Color.parseColor(hex) } catch (_: Exception) { null }
}
