/*
 * Reads each row field once from the wrapped JSONObject, substituting defaults for absent keys, so
 * callers use plain properties rather than the JSON.
 */
package net.evtenix.app

import org.json.JSONArray
import org.json.JSONObject

// A row parsed from JSON; equality and hashing go by the raw JSON text.
internal class DRow(val j: JSONObject) {
    val raw = j.toString()
    val id = j.optString("id")
    /**
     * The fallback covers only a missing key; ifEmpty also turns an explicit empty string into
     * "normal".
     */
    val style = j.optString("style", "normal").ifEmpty { "normal" }
    val title = j.optString("title")
    val value = j.optString("value")
    val subtitle = j.optString("subtitle")
    val symbol = j.optString("symbol")
    val tint: Int? = Pal.parse(j.optString("tint"))
    val accessory = j.optString("accessory", "none")
    val swipe = j.optBoolean("swipe")
    val initial = j.optString("initial")
    val check = j.optString("check")
    val toggle = j.optString("toggle")
    val placeholder = j.optString("placeholder")
    val imageUrl = j.optString("imageUrl")
    val secure = j.optBoolean("secure")
    val keyboard = j.optString("keyboard", "default")
    val contentType = j.optString("contentType")
    val multiline = j.optBoolean("multiline")
    val autofocus = j.optBoolean("autofocus")
    /**
     * A missing or non-array value becomes a new empty array, so callers can iterate without null
     * checks.
     */
    val items: JSONArray = j.optJSONArray("items") ?: JSONArray()
    override fun equals(other: Any?) = other is DRow && other.raw == raw
    override fun hashCode() = raw.hashCode()
}
