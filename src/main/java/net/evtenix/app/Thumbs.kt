package net.evtenix.app

import android.graphics.BitmapFactory
import android.widget.ImageView
import java.util.concurrent.Executors

/**
 * Loads pictures into recycled image views: off the UI thread through DiskMedia's disk cache,
 * decoded sampled down to about the view's size. The view's tag holds the url it wants, so a view
 * that was given something else meanwhile does not get the old picture.
 */
object Thumbs {
    private val pool = Executors.newFixedThreadPool(3)

    /** Without [keep] the view is cleared while loading; with it, what it shows stays until the picture arrives. */
    fun load(url: String, view: ImageView, keep: Boolean = false) {
        view.tag = url
        if (!keep) view.setImageDrawable(null)
        // Laid-out views know their size; fresh rows fall back to their layout size, else 120dp.
        val want = maxOf(view.width, view.layoutParams?.width ?: 0).takeIf { it > 0 } ?: dp(view.context, 120)
        pool.execute {
            val bmp = try {
                val b = DiskMedia.bytes(url)
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(b, 0, b.size, opts)
                var samp = 1
                while (minOf(opts.outWidth, opts.outHeight) / (samp * 2) >= want) samp *= 2
                BitmapFactory.decodeByteArray(b, 0, b.size, BitmapFactory.Options().apply { inSampleSize = samp })
            } catch (_: Exception) { null } ?: return@execute
            view.post { if (view.tag == url) view.setImageBitmap(bmp) }
        }
    }
}
