/*
 * Capacitor plugin that mounts at most one native chat panel in an overlay and forwards the call
 * data from JavaScript to it. `open`, `update` and `close` all run on the UI thread and share the
 * `panel` field: `open` creates and slides in a panel only when none is held, `update` reaches
 * only an existing panel, and `teardown` slides it out. Events go back to JavaScript through
 * `emit`.
 */
package net.evtenix.app

import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import org.json.JSONObject

/**
 * Capacitor plugin "NativeChat" — message pane of an open conversation,
 * shown as a native ChatPanel in the NativeHost overlay.
 */
@CapacitorPlugin(name = "NativeChat")
class NativeChatPlugin : Plugin() {
  private var panel: ChatPanel? = null

  /**
   * Copies each key of the org.json object into a JSObject, because `notifyListeners` takes a
   * JSObject.
   */
  fun emit(name: String, data: JSONObject = JSONObject()) {
    val obj = JSObject()
    for (key in data.keys()) obj.put(key, data.get(key))
    notifyListeners(name, obj)
  }

  @PluginMethod
  fun open(call: PluginCall) {
    activity.runOnUiThread {
      // The call data is copied into a plain JSONObject before it is handed to the panel.
      val json = JSONObject(call.data.toString())
      val existing = panel
      if (existing != null) { // already open — no re-mount
        existing.apply(json)
      } else {
        val cp = ChatPanel(this)
        panel = cp
        NativeHost.overlay(bridge).addView(cp, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        cp.apply(json)
        cp.slideIn()
      }
      call.resolve()
    }
  }

  @PluginMethod
  fun update(call: PluginCall) {
    activity.runOnUiThread {
      panel?.apply(JSONObject(call.data.toString()))
      call.resolve()
    }
  }

  @PluginMethod
  fun close(call: PluginCall) {
    // No chatClose event is sent here, because the close came from JavaScript.
    activity.runOnUiThread { teardown(notify = false); call.resolve() }
  }

  /** Slides the panel out and removes it; emits chatClose when [notify] is set. */
  fun teardown(notify: Boolean) {
    val cp = panel ?: return
    // Cleared before the slide-out finishes, so an `open` that arrives during the animation mounts
    // a fresh panel.
    panel = null
    cp.slideOut {
      (cp.parent as? ViewGroup)?.removeView(cp)
      // After removal, the tab view is shown again only if `tabBarDp` is positive and is hidden
      // otherwise.
      NativeHost.tabsView?.visibility = if (NativeHost.tabBarDp > 0f) View.VISIBLE else View.GONE
    }
    if (notify) emit("chatClose")
  }

  /**
   * Drops the reference only; the panel view is not animated or removed.
   */
  override fun handleOnDestroy() { panel = null }
}
