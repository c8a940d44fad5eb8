package net.evtenix.app

import android.content.Context
import android.widget.FrameLayout

// Always measures height equal to width.
internal class SquareFrame(ctx: Context) : FrameLayout(ctx) {
    /**
     * Passing the width spec as the height spec sizes both sides from the width.
     */
    override fun onMeasure(w: Int, h: Int) { super.onMeasure(w, w) }
}
