/*
 * A single bridge method toggles screen keep-awake; the window change runs on the UI thread before
 * the call resolves.
 */
package net.evtenix.app

import android.view.WindowManager
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

// Sets or clears FLAG_KEEP_SCREEN_ON on the activity window.
@CapacitorPlugin(name = "KeepAwake")
class KeepAwakePlugin : Plugin() {
    @PluginMethod fun set(call: PluginCall) {
        // A missing or null "on" counts as false, so the flag is cleared.
        val on = call.getBoolean("on", false) == true
        activity.runOnUiThread {
            if (on) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            call.resolve()
        }
    }
}
