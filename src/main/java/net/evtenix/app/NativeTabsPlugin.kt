/*
 * Builds a Material bottom navigation bar in the shared overlay and keeps it in step with
 * JavaScript. setItems builds the bar through ensure, fills its menu and selects a tab; select,
 * setHidden and setDark then change selection, visibility and colours. Taps are mapped from a menu
 * item's order back to ids and sent as tabSelected or assistant events, and silent stops
 * programmatic changes from echoing back. The bar's height in dp is published in
 * NativeHost.tabBarDp.
 */
package net.evtenix.app

import android.graphics.Color
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.core.view.ViewCompat

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView

@CapacitorPlugin(name = "NativeTabs")
class NativeTabsPlugin : Plugin() {
    private var box: LinearLayout? = null
    private var bar: BottomNavigationView? = null
    private var line: View? = null
    /**
     * ids and symbols are parallel lists indexed by menu position; item i has menu id i + 1 and
     * order i.
     */
    private var ids: List<String> = emptyList()
    private var symbols: List<String> = emptyList()
    private var dark = true
    private var hidden = false
    /**
     * True while code changes the menu or selection, so the listeners send no events.
     */
    private var silent = false

    private fun icon(name: String, filled: Boolean): Int {
        // A "team" icon that is filled looks up ic_team_fill; getIdentifier returns 0 when no such
        // drawable exists.
        val resource = "ic_${name}_${if (filled) "fill" else "regular"}"
        return context.resources.getIdentifier(resource, "drawable", context.packageName)
    }

    /**
     * Null and unknown symbols fall back to assistant.
     */
    private fun iconName(symbol: String?): String = when (symbol) {
        "square.grid.2x2" -> "grid"
        "person.2" -> "team"
        "shippingbox" -> "box"
        "banknote" -> "money"
        "person.crop.circle" -> "account"
        "checklist" -> "tasks"
        "bell" -> "bell"
        "calendar" -> "calendar"
        "wrench.and.screwdriver" -> "wrench"
        else -> "assistant"
    }

    @PluginMethod
    fun isAvailable(call: PluginCall) {
        call.resolve(JSObject().put("available", true))
    }

    // The bar sits in a LinearLayout under a 1px rule; the bottom safe-area
    // padding is applied to that box by padBottom().

    private fun ensure(): BottomNavigationView {
        // If the box was detached from the overlay, all three views are forgotten so a fresh set
        // is built below; otherwise an existing bar is returned.
        if (box?.parent == null) {
            box = null
            bar = null
            line = null
        }
        bar?.let { return it }

        val ctx = themed(activity, dark)

        val nav = BottomNavigationView(ctx, null, com.google.android.material.R.attr.bottomNavigationStyle)
        nav.labelVisibilityMode = NavigationBarView.LABEL_VISIBILITY_LABELED
        nav.setItemTextAppearanceActive(R.style.TextAppearance_Evtenix_Nav)
        nav.setItemTextAppearanceInactive(R.style.TextAppearance_Evtenix_Nav)
        nav.elevation = 0f
        nav.setOnItemSelectedListener { item ->
            if (!silent) fire(item.order)
            true
        }
        nav.setOnItemReselectedListener { item ->
            if (!silent) fire(item.order)
        }

        // Pass insets through untouched so the bar adds no inset padding itself.
        ViewCompat.setOnApplyWindowInsetsListener(nav) { _, insets -> insets }

        val rule = View(ctx)
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(rule, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1))
            addView(nav, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            // The box starts GONE, and only setHidden with hidden false and at least one item
            // makes it visible.
            visibility = View.GONE
        }
        val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
        NativeHost.overlay(bridge).addView(box, lp)
        // Registered once per built box; on later inset changes it recomputes tabBarDp only while
        // a box exists and tabBarDp is above 0, so a hidden bar stays at 0.
        NativeHost.insetListeners.add {
            if (this.box != null && NativeHost.tabBarDp > 0f) {
                NativeHost.tabBarDp = padBottom() + 81f
            }
        }
        this.box = box
        this.line = rule
        this.bar = nav
        NativeHost.tabsView = box
        restyle()
        return nav
    }

    /** Sets the bar's bottom padding to the current inset and returns it in dp. */
    private fun padBottom(): Float {
        // Only the second value of the pair is used, as the bottom inset in pixels; 126 px at
        // density 3.0 returns 42.0.
        val (_, bottom) = NativeHost.safeInsetsPx(bridge)
        this.box?.setPadding(0, 0, 0, bottom)
        return bottom / context.resources.displayMetrics.density
    }

    private fun fire(order: Int) {
        // An order with no matching id is ignored; the assistant id sends its own event with no
        // payload.
        val id = ids.getOrNull(order) ?: return
        if (id == "assistant") {
            notifyListeners("assistant", JSObject())
        } else {
            notifyListeners("tabSelected", JSObject().put("id", id))
        }
    }

    private fun restyle() {
        // Does nothing until ensure has built the bar; the indicator below uses alpha 70 of 255
        // when dark and 46 when light.
        val nav = bar ?: return
        val accent = Pal.accent(dark)

        nav.setBackgroundColor(Pal.card(dark))
        this.box?.setBackgroundColor(Pal.card(dark))
        line?.setBackgroundColor(Pal.line(dark))

        // Selected pill: the accent colour at low alpha.
        nav.itemActiveIndicatorColor = tint(
            Color.argb(if (dark) 70 else 46, Color.red(accent), Color.green(accent), Color.blue(accent)),
        )

        // The checked entry comes first because a ColorStateList uses the first matching entry,
        // and the empty set matches every state.
        val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
        val tint = ColorStateList(states, intArrayOf(accent, Pal.text2(dark)))
        nav.itemIconTintList = tint
        nav.itemTextColor = tint
    }

    private fun paintIcons() {
        val nav = bar ?: return
        for (i in symbols.indices) {
            // Symbol i sits on item i + 1; the checked item gets the filled icon and every other
            // item the outline.
            val item = nav.menu.findItem(i + 1) ?: continue
            item.setIcon(icon(symbols[i], item.isChecked))
        }
    }

    @PluginMethod
    fun setItems(call: PluginCall) {
        val items = call.getArray("items") ?: run {
            call.reject("items is required")
            return
        }
        val selected = call.getString("selected")

        activity.runOnUiThread {
            val nav = ensure()
            // Clearing, refilling and selecting can trigger the listeners, so events stay off
            // until the selection is done.
            silent = true

            nav.menu.clear()
            val nextIds = mutableListOf<String>()
            val nextSyms = mutableListOf<String>()
            for (i in 0 until items.length()) {
                val it = items.getJSONObject(i)
                val id = it.getString("id")
                val sym = if (id == "assistant") "assistant" else iconName(it.optString("symbol"))
                nextIds.add(id)
                nextSyms.add(sym)
                // Start every icon on the outline; paintIcons() corrects the
                // selected one.
                nav.menu.add(0, i + 1, i, it.optString("title")).setIcon(icon(sym, false))
            }
            ids = nextIds
            symbols = nextSyms

            selectInternal(selected)
            silent = false

            // The height is 81 plus the bottom inset in dp: a 24 dp inset resolves 105.0 and
            // stores 105 in tabBarDp, or 0 while setHidden keeps the bar hidden.
            val height = padBottom()
            NativeHost.tabBarDp = if (hidden) 0f else 81f + height
            call.resolve(JSObject().put("height", 81.0 + height))
        }
    }

    private fun selectInternal(id: String?) {
        val nav = bar ?: return
        val index = if (id == null) -1 else ids.indexOf(id)
        // No tab matched → clear the selection.
        if (index < 0) {
            nav.menu.setGroupCheckable(0, false, true)
        } else {
            nav.menu.setGroupCheckable(0, true, true)
            // With ids [home, team], "team" gives index 1 and selects menu id 2.
            nav.selectedItemId = index + 1
        }
        paintIcons()
    }

    @PluginMethod
    fun select(call: PluginCall) {
        val id = call.getString("id")
        activity.runOnUiThread {
            // silent keeps a selection made from JavaScript from being sent back as tabSelected.
            silent = true
            selectInternal(id)
            silent = false
            call.resolve()
        }
    }

    @PluginMethod
    fun setHidden(call: PluginCall) {
        val hide = call.getBoolean("hidden", false) == true
        activity.runOnUiThread {
            hidden = hide
            // The box shows only when not hidden and items exist; un-hiding with no items leaves
            // tabBarDp unchanged.
            this.box?.visibility =
                if (hide || ids.isEmpty()) View.GONE else View.VISIBLE
            if (hide) {
                NativeHost.tabBarDp = 0f
            } else if (ids.isNotEmpty()) {
                NativeHost.tabBarDp = padBottom() + 81f
            }
            call.resolve()
        }
    }

    @PluginMethod
    fun setDark(call: PluginCall) {
        val isDark = call.getBoolean("dark", true) == true
        activity.runOnUiThread {
            dark = isDark
            restyle()
            call.resolve()
        }
    }

    override fun handleOnDestroy() {
        box = null
        bar = null
    }
}
