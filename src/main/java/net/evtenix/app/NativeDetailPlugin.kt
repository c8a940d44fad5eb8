/*
 * Connects JS calls to one native detail sheet and to a separate text-entry dialog, with all view
 * work posted to the UI thread. The plugin keeps at most one DetailSheet in `sheet`. `open`
 * creates and shows it on the first call, and later calls only push new data into it. `update`
 * pushes data only when a sheet exists, and `close` dismisses it. `userClosed` and `gone` take a
 * sheet and clear the reference only when it is still the current one. `prompt` builds its own
 * dialog and resolves the call exactly once.
 */
package net.evtenix.app

import android.text.InputType
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.json.JSONObject

/**
 * Detail view shown as a native sheet. `detailAction` is sent for sheet
 * actions; `detailClose` is sent only when the user closes the sheet.
 */
@CapacitorPlugin(name = "NativeDetail")
class NativeDetailPlugin : Plugin() {

    /**
     * Non-null only while a sheet is current; `open`, `update` and `close` read and write it
     * inside `runOnUiThread`.
     */
    private var sheet: DetailSheet? = null

    /**
     * Forwards a sheet action to JS listeners as `{ id, action }`.
     */
    fun action(id: String, action: String) {
        notifyListeners("detailAction", JSObject().put("id", id).put("action", action))
    }

    @PluginMethod
    fun open(call: PluginCall) {
        activity.runOnUiThread {
            val existing = sheet
            if (existing != null) {
                // A second `open` while a sheet exists re-applies the new data to that sheet
                // instead of stacking another one.
                existing.apply(JSONObject(call.data.toString()))
                call.resolve()
            } else {
                val s = DetailSheet(this)
                sheet = s
                s.apply(JSONObject(call.data.toString()))
                s.show()
                call.resolve()
            }
        }
    }

    @PluginMethod
    fun update(call: PluginCall) {
        activity.runOnUiThread {
            // With no sheet open the data is dropped, but the call still resolves.
            sheet?.apply(JSONObject(call.data.toString()))
            call.resolve()
        }
    }

    @PluginMethod
    fun close(call: PluginCall) {
        activity.runOnUiThread {
            sheet?.let {
                // The programmatic flag is set before `dismiss` so that it is already in place
                // while the dismissal runs.
                it.setProgrammatic(true)
                it.dismiss()
            }
            // Cleared even when nothing was open, so `close` always resolves.
            sheet = null
            call.resolve()
        }
    }

    internal fun userClosed(s: DetailSheet) {
        // The identity check ignores callbacks from a sheet that was already replaced or closed,
        // so a stale sheet cannot clear a newer one or send a stray `detailClose`.
        if (sheet === s) {
            sheet = null
            notifyListeners("detailClose", JSObject())
        }
    }

    internal fun gone(s: DetailSheet) {
        // Same stale-sheet guard as `userClosed`, but no event is sent.
        if (sheet === s) sheet = null
    }

    /**
     * Native multi-field prompt dialog. JS fields:
     * [{ id, placeholder?, value?, secure?, keyboard? }].
     * Resolves { values: { id: text, ... } } or { cancelled: true }.
     */
    @PluginMethod
    fun prompt(call: PluginCall) {
        // `== true` turns a null result into false.
        val dark = call.getBoolean("dark", NativeHost.dark) == true
        // A missing array gives a dialog with no fields, and OK then resolves `{ values: {} }`.
        val fields: JSArray = call.getArray("fields") ?: JSArray()
        activity.runOnUiThread {
            val ctx = themed(activity, dark)
            val container = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(ctx, 24), dp(ctx, 8), dp(ctx, 24), 0)
            }
            val edits = mutableListOf<Pair<String, EditText>>()
            for (i in 0 until fields.length()) {
                val f = fields.getJSONObject(i)
                val et = EditText(ctx).apply {
                    hint = f.optString("placeholder")
                    setText(f.optString("value"))
                    // `secure` takes precedence over `keyboard`, so a secure field with `keyboard:
                    // "phone"` still gets a password input.
                    inputType = if (f.optBoolean("secure")) {
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    } else when (f.optString("keyboard")) {
                        "decimal" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                        "phone" -> InputType.TYPE_CLASS_PHONE
                        "email" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                        else -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    }
                    setTextColor(Pal.text(dark))
                    setHintTextColor(Pal.text2(dark))
                }
                container.addView(et, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                // Order follows the JS array; with duplicate ids, the later field's text
                // overwrites the earlier one in `values`.
                edits.add(f.optString("id") to et)
            }

            // Shared by all three handlers so the call is resolved only once, whichever of them
            // runs first.
            var done = false
            val dlg = MaterialAlertDialogBuilder(ctx)
                .apply { call.getString("title")?.let { setTitle(it) } }
                .apply { call.getString("message")?.let { setMessage(it) } }
                .setView(container)
                .setPositiveButton(call.getString("ok") ?: "OK") { _, _ ->
                    if (!done) {
                        done = true
                        val values = JSObject()
                        edits.forEach { (id, et) -> values.put(id, et.text.toString()) }
                        call.resolve(JSObject().put("values", values))
                    }
                }
                .setNegativeButton(call.getString("cancel") ?: "Cancel") { _, _ ->
                    if (!done) {
                        done = true
                        call.resolve(JSObject().put("cancelled", true))
                    }
                }
                .setOnCancelListener {
                    if (!done) {
                        done = true
                        call.resolve(JSObject().put("cancelled", true))
                    }
                }
                .create()
            // Set before `show` so the keyboard is requested as soon as the dialog window gains
            // focus.
            dlg.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE,
            )
            dlg.show()
            // Focus goes to the first field, if any, only after the dialog is showing.
            edits.firstOrNull()?.second?.requestFocus()
        }
    }

    /**
     * When the activity is destroyed, any open sheet is dismissed in the same programmatic way as
     * `close`, with no call to resolve.
     */
    override fun handleOnDestroy() {
        sheet?.let {
            it.setProgrammatic(true)
            it.dismiss()
        }
        sheet = null
    }
}
