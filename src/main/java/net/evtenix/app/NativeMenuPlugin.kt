/*
 * Shows a bottom sheet with one tappable row per item, an optional title and a Cancel row, and
 * resolves the call with the chosen index. A local `finish` resolves at most once. Item rows and
 * the Cancel row resolve before dismissing, and the dismiss listener covers every other way the
 * sheet can close, with -1. The `row` helper gives all rows the same padding, minimum height and
 * pressed feedback.
 */
package net.evtenix.app

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Text-list selection sheet: one call, designed rows,
 * `{ index }` result (`index == -1` for Cancel / dismiss).
 */
@CapacitorPlugin(name = "NativeMenu")
class NativeMenuPlugin : Plugin() {

    @PluginMethod
    fun show(call: PluginCall) {
        // Without `items` the call is rejected and no sheet is shown.
        val items = call.getArray("items") ?: run {
            call.reject("items is required"); return
        }
        val title = call.getString("title")
        val cancel = call.getString("cancel") ?: "Cancel"
        val dark = call.getBoolean("dark", NativeHost.dark) == true

        activity.runOnUiThread {
            val ctx = themed(activity, dark)
            val dialog = BottomSheetDialog(ctx)
            // Tapping a row calls `finish(i)` and then `dismiss`, and the dismiss listener then
            // calls `finish(-1)`. For example, a tap on item 2 resolves `{ index: 2 }`, and the
            // later -1 returns early because of this flag.
            var replied = false
            fun finish(index: Int) {
                if (replied) return
                replied = true
                call.resolve(JSObject().put("index", index))
            }

            fun row(label: String, color: Int, bold: Boolean, onClick: () -> Unit): TextView =
                TextView(ctx).apply {
                    text = label
                    setTsz(16f)
                    setTextColor(color)
                    if (bold) typeface = Typeface.DEFAULT_BOLD
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(ctx, 24), 0, dp(ctx, 24), 0)
                    minHeight = dp(ctx, 52)
                    val tv = TypedValue()
                    // Resolves the theme's `selectableItemBackground` to a resource id, so rows
                    // get the theme's pressed-state background.
                    ctx.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
                    setBackgroundResource(tv.resourceId)
                    setOnClickListener { onClick() }
                }

            val col = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                background = GradientDrawable().apply {
                    setColor(Pal.card(dark))
                    // Eight values as x/y pairs for the top-left, top-right, bottom-right and
                    // bottom-left corners, so only the top two corners are rounded.
                    cornerRadii = floatArrayOf(
                        dp(ctx, 28f).toFloat(), dp(ctx, 28f).toFloat(),
                        dp(ctx, 28f).toFloat(), dp(ctx, 28f).toFloat(),
                        0f, 0f, 0f, 0f,
                    )
                }
                setPadding(0, dp(ctx, 16), 0, dp(ctx, 8))
            }
            if (!title.isNullOrBlank()) {
                col.addView(TextView(ctx).apply {
                    text = title
                    setTsz(13f)
                    setTextColor(Pal.text2(dark))
                    setPadding(dp(ctx, 24), dp(ctx, 8), dp(ctx, 24), dp(ctx, 8))
                })
            }
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                // A missing `danger` key counts as false.
                val danger = item.optBoolean("danger", false)
                col.addView(row(
                    item.optString("label"),
                    if (danger) Pal.danger(dark) else Pal.text(dark),
                    false,
                ) {
                    // `finish` runs before `dismiss` so the tapped index is resolved ahead of the
                    // dismiss listener's -1.
                    finish(i)
                    dialog.dismiss()
                }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            }
            // The divider is 1 pixel high, not 1 dp, with 4 dp of margin above and below.
            col.addView(View(ctx).apply { setBackgroundColor(Pal.line(dark)) },
                LinearLayout.LayoutParams(MATCH_PARENT, 1).apply {
                    topMargin = dp(ctx, 4)
                    bottomMargin = dp(ctx, 4)
                })
            col.addView(row(cancel, Pal.text2(dark), true) {
                finish(-1)
                dialog.dismiss()
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

            dialog.setContentView(col)
            // Makes the bottom sheet container transparent so it does not paint over the rounded
            // background of `col`.
            dialog.setOnShowListener {
                dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
                    ?.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            }
            // Covers back press, outside taps and swipe-down, all of which resolve -1 unless a row
            // already replied.
            dialog.setOnDismissListener { finish(-1) }
            dialog.show()
        }
    }
}
