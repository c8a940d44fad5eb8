/*
 * Turns symbol names, optionally ending in ".fill", into drawable resource ids, with 0 meaning no
 * icon. A fixed table maps base names to icon names. res strips the suffix, looks up the name with
 * one fallback step, picks a fill or regular style, and resolves the id at runtime through the
 * context's resources. Different symbols can share one icon name.
 */
package net.evtenix.app

import android.content.Context

// SF Symbol name -> Phosphor icon name.
object Symbols {
    /**
     * Keys are base symbol names without ".fill", and values are the icon names placed into
     * drawable names. Several keys share a value, so "trash" and "xmark.bin" both end up on the
     * same "trash" drawable.
     */
    private val map = mapOf(
        "trash" to "trash",
        "book" to "book_open",
        "plus" to "plus",
        "calendar" to "calendar_blank",
        "pencil" to "pencil_simple",
        "checkmark.circle" to "check_circle",
        "camera" to "camera",
        "building.2" to "buildings",
        "square.and.arrow.up" to "share_network",
        "photo" to "image",
        "calendar.badge.clock" to "calendar_dots",
        "tools" to "wrench",
        "wrench.and.screwdriver" to "wrench",
        "phone" to "phone",
        "person" to "user",
        "doc.text" to "file_text",
        "doc.richtext" to "file_text",
        "circle" to "circle",
        "chevron.left" to "caret_left",
        "chevron.right" to "caret_right",
        "chevron.down" to "caret_down",
        "checklist" to "list_checks",
        "arrow.uturn.backward" to "arrow_uup_left",
        "arrow.uturn.backward.circle" to "arrow_uup_left",
        "xmark" to "x",
        "xmark.circle" to "xcircle",
        "tablecells" to "table",
        "ruler" to "ruler",
        "person.crop.circle.badge.plus" to "user_circle_plus",
        "person.badge.plus" to "user_plus",
        "person.badge.key" to "user_gear",
        "person.badge.minus" to "user_minus",
        "paperplane" to "paper_plane_tilt",
        "message" to "chat_circle",
        "lock" to "lock",
        "exclamationmark.triangle" to "warning",
        "exclamationmark.circle" to "warning_circle",
        "coloncurrencysign.circle" to "currency_circle_dollar",
        "clock" to "clock",
        "clock.badge.exclamationmark" to "clock_countdown",
        "chart.bar" to "chart_bar",
        "character.bubble" to "chat_text",
        "calc" to "calculator",
        "banknote" to "money",
        "tray.and.arrow.down" to "download_simple",
        "tray" to "tray",
        "textformat.size" to "text_aa",
        "tag" to "tag",
        "sun.max" to "sun",
        "moon" to "moon",
        "square.stack.3d.up" to "stack",
        "speaker.wave.2" to "speaker_high",
        "safari" to "compass",
        "plus.circle" to "plus_circle",
        "person.text.rectangle" to "identification_card",
        "person.circle" to "user_circle",
        "person.crop.circle" to "user_circle",
        "person.3" to "users_three",
        "person.2" to "users",
        "party.popper" to "confetti",
        "mappin.circle" to "map_pin",
        "ellipsis.circle" to "dots_three_circle",
        "play.circle" to "play_circle",
        "checkmark" to "check",
        "shippingbox" to "package",
        "square.grid.2x2" to "squares_four",
        "bell" to "bell",
        "magnifyingglass" to "magnifying_glass",
        "sparkle" to "sparkle",
        "doc.on.doc" to "copy",
        "link" to "link",
        "envelope" to "envelope",
        "gearshape" to "gear",
        "star" to "star",
        "flag" to "flag",
        "arrow.right" to "arrow_right",
        "square.and.pencil" to "note_pencil",
        "hammer" to "hammer",
        "person.fill.checkmark" to "user_check",
        "square.split.bottomrightquarter" to "squares_four",
        "xmark.bin" to "trash",
        "minus" to "minus",
        "arrow.up.doc" to "file_arrow_up",
        "eye" to "eye",
        "folder" to "folder",
        "list.bullet" to "list_bullets",
        "map" to "map_trifold",
        "pin" to "push_pin",
        "ellipsis" to "dots_three",
        "mic" to "microphone",
        "paperclip" to "paperclip",
        "arrowshape.turn.up.left" to "arrow_bend_up_left",
        "photo.on.rectangle" to "images",
        "arrow.up" to "arrow_up",
        "arrow.up.circle" to "arrow_circle_up",
        "trophy" to "trophy",
        "line.3.horizontal.decrease.circle" to "funnel_simple",
        "doc" to "file",
        "printer" to "printer",
        "globe" to "globe",
        "hand.raised" to "hand",
        "paintbrush" to "paint_brush",
        "drop" to "drop",
        "bolt" to "lightning",
        "cart" to "shopping_cart",
        "archivebox" to "archive",
    )

    // Returns the drawable res id (0 if unmapped).
    fun res(ctx: Context, symbol: String?, forceFill: Boolean = false): Int {
        // Null, empty or whitespace-only input returns 0 before any lookup or resource query.
        if (symbol.isNullOrBlank()) return 0
        // Fill comes either from the caller's forceFill or from a trailing ".fill". For example,
        // "star.fill" picks fill, while "star" with forceFill false picks regular.
        val fill = forceFill || symbol.endsWith(".fill")
        // removeSuffix strips one trailing ".fill" and otherwise leaves the string as it is, so
        // "bell.fill" becomes "bell" and "bell" stays "bell".
        val base = symbol.removeSuffix(".fill")
        // If the full base has no entry, one last dot segment is dropped and the lookup is tried
        // again. For example, "arrow.up.square" misses, then "arrow.up" gives "arrow_up". Only one
        // segment is ever dropped. With no dot at all, substringBeforeLast returns the whole
        // string, so the second lookup repeats the first and the method returns 0.
        val name = map[base] ?: map[base.substringBeforeLast('.')] ?: return 0
        // The style becomes the drawable name's suffix, so "arrow.up.square.fill" resolves
        // "p_arrow_up_fill". getIdentifier returns 0 when no drawable has that name, so a mapped
        // name that lacks the requested style variant also yields 0.
        val style = if (fill) "fill" else "regular"
        // Drawables are named p_<name>_<style>.
        return ctx.resources.getIdentifier("p_${name}_$style", "drawable", ctx.packageName)
    }
}
