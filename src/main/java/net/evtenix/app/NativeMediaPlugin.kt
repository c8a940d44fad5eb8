package net.evtenix.app

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "NativeMedia")
class NativeMediaPlugin : Plugin() {

    @PluginMethod
    fun open(call: PluginCall) {
        val arr = call.getArray("urls") ?: run { call.resolve(); return }
        // An empty list resolves without a viewer. It also keeps the clamp range below valid,
        // since 0..-1 would throw.
        if (arr.length() == 0) { call.resolve(); return }
        val urls = (0 until arr.length()).map { arr.getString(it) }
        // Out-of-range indexes are clamped. For example, 5 with three urls opens index 2.
        val index = (call.getInt("index", 0) ?: 0).coerceIn(0, urls.size - 1)
        val labels = call.getObject("labels") ?: JSObject()

        activity.runOnUiThread {
            // The call resolves only through the viewer's close callback. Deletes arrive meanwhile
            // as mediaDelete events.
            MediaViewer(
                activity,
                urls,
                index,
                call.getBoolean("canDelete", false) == true,
                labels,
                { i -> notifyListeners("mediaDelete", JSObject().put("index", i)) },
                { call.resolve() },
            ).show()
        }
    }
}
