package net.evtenix.app

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.WeakHashMap

/// The one text scale for the whole app.
/// `apply()` re-walks the tracked view trees and resizes each text view
/// from the base size stored under its tag. Factor is clamped 0.8…1.6.
object TextScale {
    var scale: Float = 1.0f
        private set

    private val roots = WeakHashMap<View, Boolean>()

    fun track(root: View) { roots[root] = true }

    fun apply(value: Float) {
        val v = value.coerceIn(0.8f, 1.6f)
        // Stored before the walk so rebound list rows read the new factor.
        scale = v
        // Walk a copy, since the weak map may drop collected views meanwhile. Detached roots are
        // skipped and keep their old size.
        for (r in roots.keys.toList()) {
            if (r.isAttachedToWindow) rescale(r)
        }
    }

    private fun rescale(v: View) {
        (v as? TextView)?.let { tv ->
            val base = tv.getTag(R.id.evtenix_base_sp) as? Float
            // Text views without a base size tag are left unchanged.
            if (base != null) tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, base * scale)
        }
        // Rebind list rows so they pick up the new scale.
        (v as? RecyclerView)?.let { it.adapter?.notifyDataSetChanged() }
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) rescale(v.getChildAt(i))
        }
        v.requestLayout()
        v.invalidate()
    }
}
