package net.evtenix.app

import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/** App-wide native UI for the page: the theme of the system bars, the text scale, and confetti. */
@CapacitorPlugin(name = "NativeUI")
class NativeUIPlugin : Plugin() {

    @PluginMethod
    fun setTheme(call: PluginCall) {
        val dark = call.getBoolean("dark", true) == true
        NativeHost.chrome(activity, dark, Pal.bg(dark))
        call.resolve()
    }

    @PluginMethod
    fun setTextScale(call: PluginCall) {
        val scale = call.getFloat("scale", 1f) ?: 1f
        activity.runOnUiThread {
            TextScale.apply(scale)
            // The factor actually applied, after TextScale's clamp.
            call.resolve(JSObject().put("scale", TextScale.scale))
        }
    }

    @PluginMethod
    fun confetti(call: PluginCall) {
        val count = call.getInt("count", 100) ?: 100
        activity.runOnUiThread {
            val overlay = NativeHost.overlay(bridge)
            val view = ConfettiView(activity, count)
            overlay.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            // The end callback runs from onDraw, so the removal is posted; a later draw before it
            // finds the view already gone and resolves nothing.
            view.start {
                view.post {
                    if (view.parent != null) {
                        overlay.removeView(view)
                        call.resolve()
                    }
                }
            }
        }
    }
}
