package net.evtenix.app

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.getcapacitor.Bridge

/**
 * Shared native-chrome plumbing: a full-size overlay FrameLayout so plugins
 * can float real views over the WebView, plus system bar theme control.
 */
object NativeHost {
    /**
     * This tag is how an existing overlay is found, so each WebView parent gets only one.
     */
    private const val TAG = "evtenix_overlay"

    /** Live theme mirror. */
    var dark = true
        private set

    /** Fired whenever window insets change (keyboard show/hide, rotation…). */
    val insetListeners = mutableListOf<() -> Unit>()

    /** The floating tab-bar view, tracked app-wide. */
    var tabsView: View? = null
    var tabBarDp = 0f

    /** A non-clipping full-size overlay in the WebView's parent; created once. */
    fun overlay(bridge: Bridge): FrameLayout {
        val webView = bridge.webView
        val parent = webView.parent as ViewGroup
        (parent.findViewWithTag<View>(TAG) as? FrameLayout)?.let { return it }
        val frame = FrameLayout(webView.context).apply {
            tag = TAG
            clipChildren = false
            clipToPadding = false
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
        }
        ViewCompat.setOnApplyWindowInsetsListener(frame) { v, insets ->
            v.post { insetListeners.toList().forEach { it() } }
            // Returned unconsumed, so child views still receive the insets.
            insets
        }
        TextScale.track(frame)
        parent.addView(frame)
        // Triggers an initial pass so listeners run once without waiting for a change.
        ViewCompat.requestApplyInsets(frame)
        return frame
    }

    /**
     * Empties the overlay but leaves it attached for reuse.
     */
    fun clear(bridge: Bridge) {
        (bridge.webView.parent as? ViewGroup)
            ?.let { it.findViewWithTag<FrameLayout>(TAG)?.removeAllViews() }
        tabBarDp = 0f
    }

    /**
     * Safe insets (top, bottom) in WebView pixels: window insets minus the
     * WebView's offset in the window.
     */
    fun safeInsetsPx(bridge: Bridge): Pair<Int, Int> {
        val webView = bridge.webView
        val insets = ViewCompat.getRootWindowInsets(webView)
            ?.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            ?: return 0 to 0
        val loc = IntArray(2)
        webView.getLocationInWindow(loc)
        val windowHeight = webView.rootView.height
        // Status bar 63px and WebView at y=0 gives top 63. A WebView already placed at y=63 gives
        // 0.
        val top = maxOf(0, insets.top - loc[1])
        // Window 2400, WebView y=0, height 2274, nav bar 126: gap below is 126, so bottom is 0.
        val bottom = maxOf(0, insets.bottom - (windowHeight - (loc[1] + webView.height)))
        return top to bottom
    }

    fun safeInsetsDp(bridge: Bridge): Pair<Float, Float> {
        val d = bridge.webView.resources.displayMetrics.density
        val (t, b) = safeInsetsPx(bridge)
        // Pixels to dp. For example, 63px at density 2.625 is 24dp.
        return t / d to b / d
    }

    /** Colour the system bars and pick readable icons for [dark]. */
    fun chrome(activity: Activity, dark: Boolean, bg: Int) {
        // Stored before the UI-thread hop, so code reading dark right after this call sees the new
        // value.
        this.dark = dark
        activity.runOnUiThread {
            val window = activity.window
            window.decorView.setBackgroundColor(bg)
            val ctrl = WindowCompat.getInsetsController(window, window.decorView)
            ctrl.isAppearanceLightStatusBars = !dark
            ctrl.isAppearanceLightNavigationBars = !dark
            // These contrast flags exist from API 29. Otherwise the system could tint the bars
            // over bg.
            if (Build.VERSION.SDK_INT >= 29) {
                window.isNavigationBarContrastEnforced = false
                window.isStatusBarContrastEnforced = false
            }
            @Suppress("DEPRECATION")
            window.navigationBarColor = bg
            @Suppress("DEPRECATION")
            window.statusBarColor = bg
        }
    }
}
