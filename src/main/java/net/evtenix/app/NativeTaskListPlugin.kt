/*
 * Hosts one native TaskListView full-screen in the shared overlay, beneath the other overlay
 * views, and feeds it data from JavaScript. show creates and attaches the view once, while setData
 * only updates an existing one. Both place it below a top margin with room left for the tab bar.
 * hide detaches the view and drops the reference, and endRefresh is forwarded to the view.
 */
package net.evtenix.app

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import org.json.JSONObject

@CapacitorPlugin(name = "NativeTaskList")
class NativeTaskListPlugin : Plugin() {
    private var list: TaskListView? = null

    /**
     * Copies each top-level key of data into a JSObject for JavaScript listeners; nested values go
     * across as they are.
     */
    fun emit(name: String, data: JSONObject) {
        val obj = JSObject()
        val keys = data.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            obj.put(k, data.get(k))
        }
        notifyListeners(name, obj)
    }

    private fun place(v: TaskListView, top: Double) {
        val lp = (v.layoutParams as? FrameLayout.LayoutParams)
            ?: FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        // tabBarDp is read only when place runs, so a later change of the tab bar reaches the list
        // on its next show, or on setData with top.
        lp.topMargin = dp(context, top.toFloat())
        v.layoutParams = lp
        // Reserve room for the tab bar.
        v.updateInsets(NativeHost.tabBarDp)
    }

    @PluginMethod
    fun show(call: PluginCall) {
        activity.runOnUiThread {
            val overlay = NativeHost.overlay(bridge)
            var v = list
            if (v == null) {
                v = TaskListView(this)
                list = v
            }
            // A view that lost its parent is reattached instead of rebuilt.
            if (v.parent == null) {
                // Index 0: below the other overlay views.
                overlay.addView(v, 0, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            }
            // Without top, the list starts at the overlay's top edge.
            place(v, call.getDouble("top") ?: 0.0)
            v.apply(JSONObject(call.data.toString()))
            v.visibility = View.VISIBLE
            call.resolve()
        }
    }

    @PluginMethod
    fun setData(call: PluginCall) {
        activity.runOnUiThread {
            val v = list
            if (v == null) {
                call.resolve()
                return@runOnUiThread
            }
            // Only a call carrying top moves the list and refreshes its tab bar room.
            call.getDouble("top")?.let { place(v, it) }
            v.apply(JSONObject(call.data.toString()))
            call.resolve()
        }
    }

    @PluginMethod
    fun setVisible(call: PluginCall) {
        val visible = call.getBoolean("visible", true) == true
        activity.runOnUiThread {
            list?.visibility = if (visible) View.VISIBLE else View.GONE
            call.resolve()
        }
    }

    @PluginMethod
    fun hide(call: PluginCall) {
        activity.runOnUiThread {
            list?.let { (it.parent as? ViewGroup)?.removeView(it) }
            // The next show then builds a new TaskListView.
            list = null
            call.resolve()
        }
    }

    @PluginMethod
    fun beginSwipe(call: PluginCall) { call.reject("no list") }

    @PluginMethod
    fun setOffset(call: PluginCall) { call.resolve() }

    @PluginMethod
    fun endSwipe(call: PluginCall) { call.resolve() }

    @PluginMethod
    fun freeze(call: PluginCall) { call.resolve() }

    @PluginMethod
    fun endRefresh(call: PluginCall) {
        activity.runOnUiThread {
            list?.endRefresh()
            call.resolve()
        }
    }

    override fun handleOnDestroy() {
        list = null
    }
}
