/*
 * Builds an immutable row model from one JSON object. from() reads each key with lenient opt
 * getters, so absent keys become empty strings, false, -1 or empty lists instead of errors. Small
 * array helpers turn optional JSON arrays into Kotlin lists.
 */
package net.evtenix.app

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

data class TLItem(
    val id: String,
    val kind: String,
    val title: String,
    val subtitle: String,
    val status: String,
    val tint: Int?,
    val collapsed: Boolean,
    val count: String,
    val canSubmit: Boolean,
    val canPhoto: Boolean,
    val urgent: Boolean,
    val badge: String,
    val percent: Int,
    val symbol: String,
    val value: String,
    val checkable: Boolean,
    val badgeText: String,
    val thumbs: List<String>,
    val marks: List<Boolean>,
    val videos: List<Boolean>,
    val menu: List<Triple<String, String, Boolean>>,
    val struck: Boolean = false,
    val avatar: String = "",
    val initials: String = ""
) {
    companion object {
        /**
         * A null array yields length 0, so the lambda never runs and the !! is only reached on a
         * non-null receiver.
         */
        private fun JSONArray?.strs(): List<String> =
            List<String>(this?.length() ?: 0) { this!!.optString(it) }
        private fun JSONArray?.bools(): List<Boolean> =
            List<Boolean>(this?.length() ?: 0) { this!!.optBoolean(it) }

        /**
         * Empty or absent id gets a fresh random UUID, and kind falls back to "task" even when
         * present but empty. percent is -1 when the key is missing or its value does not convert
         * to an int, e.g. "percent":"abc".
         */
        fun from(d: JSONObject): TLItem {
            val menuArr = d.optJSONArray("menu")
            // Unlike the other keys, each menu element must be a JSON object: getJSONObject throws
            // JSONException on anything else. Each element becomes (id, title, destructive).
            val menu = List<Triple<String, String, Boolean>>(menuArr?.length() ?: 0) {
                val m = menuArr!!.getJSONObject(it)
                Triple(m.optString("id"), m.optString("title"), m.optBoolean("destructive"))
            }
            return TLItem(
                id = d.optString("id").ifEmpty { UUID.randomUUID().toString() },
                kind = d.optString("kind", "task").ifEmpty { "task" },
                title = d.optString("title"),
                subtitle = d.optString("subtitle"),
                status = d.optString("status"),
                tint = Pal.parse(d.optString("color")),
                collapsed = d.optBoolean("collapsed"),
                count = d.optString("count"),
                canSubmit = d.optBoolean("canSubmit"),
                canPhoto = d.optBoolean("canPhoto"),
                urgent = d.optBoolean("urgent"),
                badge = d.optString("badge"),
                percent = if (d.has("percent")) d.optInt("percent", -1) else -1,
                symbol = d.optString("symbol"),
                value = d.optString("value"),
                checkable = d.optBoolean("checkable"),
                badgeText = d.optString("badgeText"),
                thumbs = d.optJSONArray("thumbs").strs(),
                marks = d.optJSONArray("marks").bools(),
                videos = d.optJSONArray("videos").bools(),
                struck = d.optBoolean("struck"),
                avatar = d.optString("avatar"),
                initials = d.optString("initials"),
                menu = menu
            )
        }
    }
}
