package net.evtenix.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import kotlin.math.max

/**
 * A single progress bar: gradient fill proportional to completion, quartile
 * dots at 25/50/75, and a milestone knob at the end that turns gold with a
 * trophy at 100%. Colors are set by the host. Draws everything itself so the
 * fill stops exactly at the real percentage (no child-drawable clipping).
 */
internal class ProgressTrack(ctx: Context) : View(ctx) {
    /**
     * Expected to be 0..100. complete is set separately by the host and switches the fill and knob
     * colors.
     */
    var pct = 0f
    var complete = false

    // Per-theme colors, set by the host.
    var trackColor = 0xFFE5DDD2.toInt()
    var accent = Pal.ACCENT
    var success = 0xFF2F9E5B.toInt()
    var bg = Color.WHITE
    var secondary = 0xFF7A6E66.toInt()

    // Fixed gold used for the completed knob.
    private val gold = 0xFFD4A843.toInt()

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(c: Canvas) {
        val dp = resources.displayMetrics.density
        val w = width.toFloat(); val h = height.toFloat(); val cy = h / 2f

        // Track
        p.shader = null
        // p is reused, so the shader from the previous frame's fill must be cleared first.
        p.style = Paint.Style.FILL
        p.color = trackColor
        c.drawRoundRect(RectF(0f, 0f, w, h), cy, cy, p)

        // Fill, at least as wide as the bar is tall so the rounded ends never clip
        val fillW = max(h, w * pct / 100f)
        val end = if (complete) success else accent
        // The gradient spans only the fill, running from the end color at alpha 180 to opaque, so
        // the tip is always full color.
        p.shader = LinearGradient(0f, 0f, fillW, 0f, ColorUtils.setAlphaComponent(end, 180), end, Shader.TileMode.CLAMP)
        c.drawRoundRect(RectF(0f, 0f, fillW, h), cy, cy, p)
        p.shader = null

        // Quartile dots — reached = white, rest = background with secondary border
        for (q in 1..3) {
            // A dot counts as reached at exactly 25, 50 or 75.
            val passed = pct >= q * 25
            // Dots sit at quarter widths of the whole bar, not of the fill.
            val x = w * (q * 0.25f)
            p.style = Paint.Style.FILL; p.color = if (passed) Color.WHITE else bg
            c.drawCircle(x, cy, 4f * dp, p)
            p.style = Paint.Style.STROKE; p.strokeWidth = 1f * dp
            p.color = if (passed) Color.WHITE else secondary
            c.drawCircle(x, cy, 4f * dp, p)
        }

        // Milestone knob at the end
        val kx = w - 11f * dp
        p.style = Paint.Style.FILL; p.color = if (complete) gold else bg
        c.drawCircle(kx, cy, 11f * dp, p)
        p.style = Paint.Style.STROKE; p.strokeWidth = 1.5f * dp
        p.color = if (complete) gold else trackColor
        c.drawCircle(kx, cy, 11f * dp, p)
        // Filled trophy (p-trophy-fill) tinted to match completion
        val trophy = ContextCompat.getDrawable(context, R.drawable.p_trophy_fill)?.mutate()
        trophy?.setTint(if (complete) Color.WHITE else secondary)
        // A 12dp square centered on the knob.
        trophy?.setBounds((kx - 6 * dp).toInt(), (cy - 6 * dp).toInt(), (kx + 6 * dp).toInt(), (cy + 6 * dp).toInt())
        trophy?.draw(c)
    }
}
