/*
 * Animates a fixed set of randomly generated particles purely from elapsed time. start waits until
 * the view has been laid out, generates the burst and records a start time. On each frame, onDraw
 * recomputes every particle's position, spin and alpha from that time. It keeps scheduling frames
 * until 2.6 s have passed, then invokes the end callback.
 */
package net.evtenix.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Lightweight confetti burst: small colored rounded rectangles that arc up from the two
 * bottom corners and fall with gravity while spinning, fading out. Draws itself with a
 * requestAnimationFrame-style loop, then calls [onEnd] and stops.
 */
class ConfettiView(ctx: Context, private val count: Int) : View(ctx) {
    /**
     * Holds only launch values. onDraw never writes back x, y or rot, so each frame is computed
     * directly from time.
     */
    private class Particle(
        var x: Float, var y: Float, val vx: Float, val vy: Float,
        val w: Float, val h: Float, val color: Int, var rot: Float, val vr: Float
    )

    private val parts = ArrayList<Particle>()
    /**
     * 0 means not started. onDraw draws nothing until the block posted by start sets it.
     */
    private var startTime = 0L
    private var onEnd: (() -> Unit)? = null

    private val palette = intArrayOf(
        Pal.ACCENT, 0xFF2F9E5B.toInt(), 0xFF4A80C1.toInt(),
        0xFFD4A843.toInt(), 0xFF9C6B9C.toInt(), 0xFFE07A6B.toInt()
    )
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init { isClickable = false; isFocusable = false }

    fun start(end: () -> Unit) {
        onEnd = end
        // Posted so that width and height are read after layout, rather than as 0 before the view
        // is measured.
        post {
            val w = width.toFloat(); val h = height.toFloat()
            val dp = resources.displayMetrics.density
            // Burst from both corners, alternating left and right.
            for (i in 0 until count) {
                // Even indices launch from the left edge and odd ones from the right, so an odd
                // count gives the left side one extra.
                val fromLeft = i % 2 == 0
                // Angle: up-right (-60° ± 25°) from the left corner, up-left (-120° ± 25°) from the right.
                val base = if (fromLeft) -60.0 else -120.0   // degrees; 0° = right, -90° = up
                val angle = Math.toRadians(base + Random.nextDouble(-25.0, 25.0))
                // Speed is 700 to 1600 dp/s, converted to pixels by density.
                val speed = (700f + Random.nextFloat() * 900f) * dp
                parts += Particle(
                    x = if (fromLeft) 0f else w,
                    y = h * 0.92f,
                    vx = (speed * cos(angle)).toFloat(),
                    vy = (speed * sin(angle)).toFloat(),
                    w = (4f + Random.nextFloat() * 4f) * dp,
                    h = (7f + Random.nextFloat() * 6f) * dp,
                    color = palette[Random.nextInt(palette.size)],
                    rot = Random.nextFloat() * 360f,
                    vr = (Random.nextFloat() - 0.5f) * 720f
                )
            }
            startTime = System.nanoTime()
            // Starts the frame loop that onDraw keeps running.
            postInvalidateOnAnimation()
        }
    }

    override fun onDraw(c: Canvas) {
        if (startTime == 0L) return
        val t = (System.nanoTime() - startTime) / 1_000_000_000f
        val dp = resources.displayMetrics.density
        // Gravity: 1500 dp/s².
        val g = 1500f * dp
        for (p in parts) {
            // Velocity is damped by 0.9 on both axes, and gravity is added only to y. With vy =
            // -1000, g = 1500 and density 1, y has moved -262.5 px at t = 0.5 s and turns back
            // down at t = 0.6 s.
            val x = p.x + p.vx * t * 0.9f
            val y = p.y + p.vy * t * 0.9f + 0.5f * g * t * t
            c.save()
            c.translate(x, y)
            c.rotate(p.rot + p.vr * t)
            // Alpha is set after color because setting the color also sets alpha from its high
            // byte.
            paint.color = p.color
            // Fade out linearly over the 2.6 s animation.
            paint.alpha = (255 * (1f - t / 2.6f).coerceIn(0f, 1f)).toInt()
            c.drawRoundRect(
                -p.w / 2, -p.h / 2, p.w / 2, p.h / 2,
                2f * dp, 2f * dp, paint
            )
            c.restore()
        }
        // After 2.6 s no further frames are requested, and onEnd is called from this draw. The
        // view itself is not removed here.
        if (t < 2.6f) postInvalidateOnAnimation()
        else onEnd?.invoke()
    }
}
