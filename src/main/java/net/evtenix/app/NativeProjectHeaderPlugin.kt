/*
 * Shows one native ProjectHeader over the web content and drives it from JavaScript. show creates
 * the view once, attaches it to the shared overlay, positions it and reports its height in dp.
 * update reapplies data, setVisible toggles the view in place, and hide detaches it and forgets
 * it. All view work runs on the UI thread.
 */
package net.evtenix.app

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import org.json.JSONObject

@CapacitorPlugin(name = "NativeProjectHeader")
class NativeProjectHeaderPlugin : Plugin() {
    private var header: ProjectHeader? = null

    /**
     * Copies each top-level key of data into a JSObject and sends it to JavaScript listeners;
     * nested values go across as they are.
     */
    fun emit(name: String, data: JSONObject = JSONObject()) {
        val obj = JSObject()
        val keys = data.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            obj.put(k, data.get(k))
        }
        notifyListeners(name, obj)
    }

    private fun place(h: ProjectHeader, top: Double) {
        // Existing FrameLayout params are reused, so only the top margin and gravity change.
        val lp = (h.layoutParams as? FrameLayout.LayoutParams)
            ?: FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        lp.topMargin = dp(context, top.toFloat())
        lp.gravity = Gravity.TOP
        h.layoutParams = lp
    }

    @PluginMethod
    fun show(call: PluginCall) {
        activity.runOnUiThread {
            var h = header
            if (h == null) {
                h = ProjectHeader(this)
                header = h
            }
            // A header that lost its parent is reattached rather than rebuilt.
            if (h.parent == null) {
                NativeHost.overlay(bridge).addView(
                    h,
                    FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP)
                )
            }
            place(h, call.getDouble("top") ?: 0.0)
            h.apply(JSONObject(call.data.toString()), false)
            h.visibility = View.VISIBLE

            // The header is measured at full screen width with unbounded height, so its height is
            // known before layout; 168 px at density 3.0 resolves 56.0.
            call.resolve(JSObject().put("height", measuredHeightDp(activity, h)))
        }
    }

    @PluginMethod
    fun update(call: PluginCall) {
        activity.runOnUiThread {
            val h = header
            if (h == null) {
                call.resolve()
                return@runOnUiThread
            }

            // Moves the header only when top is given.
            call.getDouble("top")?.let { place(h, it) }
            h.apply(JSONObject(call.data.toString()), true)
            call.resolve()
        }
    }

    @PluginMethod
    fun setVisible(call: PluginCall) {
        // A missing visible counts as true.
        val visible = call.getBoolean("visible", true) == true
        activity.runOnUiThread {
            header?.visibility = if (visible) View.VISIBLE else View.GONE
            call.resolve()
        }
    }

    @PluginMethod
    fun hide(call: PluginCall) {
        activity.runOnUiThread {
            (header?.parent as? ViewGroup)?.removeView(header)
            // The next show then builds a new ProjectHeader.
            header = null
            call.resolve()
        }
    }

    @PluginMethod
    fun beginSwipe(call: PluginCall) { call.reject("no header") }

    @PluginMethod
    fun setOffset(call: PluginCall) { call.resolve() }

    @PluginMethod
    fun endSwipe(call: PluginCall) { call.resolve() }

    override fun handleOnDestroy() {
        header = null
    }
}
