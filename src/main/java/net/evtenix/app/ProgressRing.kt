/*
 * Draws a small circular progress indicator: a full ring in the track color, then an arc in the
 * given color running clockwise from the top over percent of the circle, and the value as text in
 * the middle. From 100 upward the text becomes "OK" in the arc color.
 */
package net.evtenix.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View

/** Small donut showing a completion percentage; shows a number (or "OK" at 100%). */
class ProgressRing(
    ctx: Context, private val percent: Int, private val color: Int, private val track: Int, private val text: Int
) : View(ctx) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val t = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }

    override fun onDraw(c: Canvas) {
        val dp = resources.displayMetrics.density
        val sw = 5f * dp
        p.strokeWidth = sw
        // Half the stroke width is inset so the stroke stays inside the view bounds rather than
        // being clipped.
        val inset = sw / 2
        val rect = RectF(inset, inset, width - inset, height - inset)
        p.color = track
        c.drawArc(rect, 0f, 360f, false, p)
        if (percent > 0) {
            p.color = color
            // Starting at −90° puts the arc's start at the top; for example, percent 40 sweeps
            // 144°, and values above 100 are capped at a full circle.
            c.drawArc(rect, -90f, 360f * percent.coerceIn(0, 100) / 100f, false, p)
        }
        t.color = if (percent >= 100) color else text
        t.textSize = 13f * dp
        // Shifting the baseline down by a third of the text size roughly centers the digits
        // vertically.
        c.drawText(if (percent >= 100) "OK" else percent.toString(), width / 2f, height / 2f + t.textSize / 3f, t)
    }
}
