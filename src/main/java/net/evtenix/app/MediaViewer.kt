/*
 * Shows a list of image and video URLs as fullscreen swipeable pages in a dialog, with close,
 * share and optional delete buttons over them. The `entries` list drives the pager adapter, the
 * page counter, sharing and deleting, so all of them see the same pages after a removal. Images
 * are decoded and share copies are made on a two-thread pool, and results go back to the UI thread
 * through `act.runOnUiThread`. Dismissing the dialog shuts the pool down and calls `onClosed`.
 */
package net.evtenix.app

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.getcapacitor.JSObject
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.io.File
import java.util.ArrayList
import java.util.concurrent.Executors

/**
 * Native fullscreen media viewer with swipeable pages:
 *   • image → pinch-zoom image (ZoomImageView), tap toggles the controls
 *   • video → android VideoView + MediaController (seek bar, play)
 * A counter "3 / 10" is shown when there is more than one page.
 *
 * With canDelete a trash button sits in the same row as share/close. The
 * viewer does not delete anything itself; it reports the original index of
 * the removed page via [onDelete].
 */
class MediaViewer(
  private val act: Activity,
  private val urls: List<String>,
  start: Int,
  private val canDelete: Boolean,
  private val labels: JSObject,
  private val onDelete: (index: Int) -> Unit,
  private val onClosed: () -> Unit,
) : Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
  /** (original index, url) pairs of the pages still shown. */
  private val entries: MutableList<Pair<Int, String>> = urls.mapIndexed { i, u -> i to u }.toMutableList()
  /**
   * Created in `onCreate`; `updateCounter`, `share` and `askDelete` read its current item, so they
   * must not run before the dialog is created.
   */
  private lateinit var pager: ViewPager2
  private lateinit var counter: TextView
  /**
   * Page to open on; the pager jumps to it without animation once its adapter is set.
   */
  private var startAt = start
  /**
   * Runs image decoding and share copying off the UI thread; it is shut down when the dialog is
   * dismissed.
   */
  private val pool = Executors.newFixedThreadPool(2)
  /**
   * Overlay views that a tap on an image shows or hides together.
   */
  private val bars = ArrayList<View>()
  /**
   * Set on the first dismissal, so the pool shutdown and `onClosed` happen only once.
   */
  private var closed = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val ctx: Context = context
    val root = FrameLayout(ctx).apply { setBackgroundColor(Color.BLACK) }

    pager = ViewPager2(ctx).apply {
      // Each page is an empty full-size FrameLayout that `bindPage` refills on every bind, so
      // recycled holders never keep views from an earlier page.
      adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = entries.size
        override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
          val holder = FrameLayout(ctx).apply { layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT) }
          return object : RecyclerView.ViewHolder(holder) {}
        }
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
          bindPage(holder.itemView as FrameLayout, entries[pos].second)
        }
      }
      // Runs after the adapter is assigned, so the pager has items to jump to.
      setCurrentItem(startAt, false)
      registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) = updateCounter()
      })
    }
    root.addView(pager, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

    val closeBtn = icon(R.drawable.ic_close_regular) { dismiss() }
    val shareBtn = icon(R.drawable.p_share_network_regular) { share() }
    val deleteBtn = icon(R.drawable.p_trash_regular) { askDelete() }
    counter = TextView(ctx).apply {
      tsz = 15f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
    }
    root.addView(closeBtn, FrameLayout.LayoutParams(dp(ctx, 44), dp(ctx, 44), Gravity.TOP or Gravity.START).apply {
      topMargin = dp(ctx, 10); leftMargin = dp(ctx, 10)
    })
    root.addView(counter, FrameLayout.LayoutParams(WRAP_CONTENT, dp(ctx, 44), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = dp(ctx, 10) })
    // Share sits left of the trash button when deleting is allowed.
    root.addView(shareBtn, FrameLayout.LayoutParams(dp(ctx, 44), dp(ctx, 44), Gravity.TOP or Gravity.END).apply {
      // With deleting allowed, the share button moves left by 10 + 44 + 4 = 58 dp, which clears
      // the 44 dp trash button at its 10 dp margin and leaves a 4 dp gap.
      topMargin = dp(ctx, 10); rightMargin = dp(ctx, if (canDelete) 10 + 44 + 4 else 10)
    })
    if (canDelete) root.addView(deleteBtn, FrameLayout.LayoutParams(dp(ctx, 44), dp(ctx, 44), Gravity.TOP or Gravity.END).apply {
      topMargin = dp(ctx, 10); rightMargin = dp(ctx, 10)
    })
    // Only the trash button depends on `canDelete`; close, counter and share are always added.
    // Delete comes first when present, which matters because `toggleBars` reads the first entry.
    if (canDelete) bars.add(deleteBtn); bars.add(closeBtn); bars.add(counter); bars.add(shareBtn)

    setContentView(root)
    padBySystemInsets(root)
    // Dismissal can come from the close button, from `askDelete` removing the last page, or from
    // the system.
    setOnDismissListener {
      if (!closed) { closed = true; pool.shutdown(); onClosed() }
    }
    updateCounter()
  }

  private fun icon(res: Int, click: () -> Unit): ImageView = ImageView(context).apply {
    setImageResource(res); imageTintList = tint(Color.WHITE); scaleType = ImageView.ScaleType.CENTER
    background = roundRect(0x66000000, dp(context, 22))
    isClickable = true; setOnClickListener { click() }
  }

  private fun updateCounter() {
    // For example, the second of three pages shows "2 / 3"; with a single page the counter is
    // blank.
    counter.text = if (entries.size > 1) "${pager.currentItem + 1} / ${entries.size}" else ""
  }

  private fun toggleBars() {
    // All bars change visibility together, so the first one stands for the whole set: if it is
    // visible, everything is hidden, otherwise everything is shown.
    val show = bars.firstOrNull()?.visibility == View.VISIBLE
    bars.forEach { it.visibility = if (show) View.GONE else View.VISIBLE }
  }

  private fun bindPage(page: FrameLayout, url: String) {
    page.removeAllViews()
    val ctx = context
    if (isVideo(url)) {
      val vv = VideoView(ctx)
      val mc = MediaController(ctx)
      // The MediaController is anchored to the page, so its seek bar belongs to this page's view.
      mc.setAnchorView(page); vv.setMediaController(mc)
      page.addView(vv, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER))
      val spin = ProgressBar(ctx)
      page.addView(spin, FrameLayout.LayoutParams(dp(ctx, 40), dp(ctx, 40), Gravity.CENTER))
      // The spinner stays until the video is prepared.
      vv.setOnPreparedListener { spin.visibility = View.GONE }
      vv.setVideoURI(Uri.parse(url))
      vv.seekTo(1)
    } else {
      val img = ZoomImageView(ctx).apply { onTap = { toggleBars() } }
      page.addView(img, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
      val spin = ProgressBar(ctx)
      page.addView(spin, FrameLayout.LayoutParams(dp(ctx, 40), dp(ctx, 40), Gravity.CENTER))
      pool.execute {
        try {
          val b = DiskMedia.bytes(url)
          // decode clamped to ~3000px so huge sources cannot blow memory
          val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
          // Bounds-only pass: it fills outWidth and outHeight without allocating pixels. If the
          // bytes cannot be decoded, the sizes stay negative, the loop below is skipped and the
          // full decode returns null.
          BitmapFactory.decodeByteArray(b, 0, b.size, opts)
          var samp = 1
          // Doubles the sample size while halving once more would still leave at least 3000 px.
          // For 8000 px: 8000/2 = 4000 gives samp 2, then 8000/4 = 2000 stops, so the bitmap is
          // 4000 px. For 5999 px: 5999/2 = 2999 leaves samp at 1.
          while (maxOf(opts.outWidth, opts.outHeight) / (samp * 2) >= 3000) samp *= 2
          val bmp = BitmapFactory.decodeByteArray(b, 0, b.size, BitmapFactory.Options().apply { inSampleSize = samp })
          // Views are touched only on the UI thread. A null bitmap just removes the spinner and
          // leaves the page empty.
          act.runOnUiThread { spin.visibility = View.GONE; if (bmp != null) img.setImageBitmap(bmp) }
        } catch (_: Exception) {
          act.runOnUiThread { spin.visibility = View.GONE }
        }
      }
    }
  }

  private fun share() {
    // Pairs with the current pager position; does nothing if there is no entry there.
    val (_, url) = entries.getOrNull(pager.currentItem) ?: return
    pool.execute {
      try {
        // Takes the extension from the path without its query, e.g. "x.JPEG?v=1" gives "jpeg".
        // Anything not 2 to 4 characters long, including a missing dot, falls back to mp4 or jpg.
        val ext = url.substringBefore('?').substringAfterLast('.', "").lowercase().let { if (it.length in 2..4) it else null } ?: (if (isVideo(url)) "mp4" else "jpg")
        val dir = File(act.cacheDir, "evtenix_share").apply { mkdirs() }
        // A millisecond timestamp in the name keeps repeated shares from reusing the same cache
        // file.
        val out = File(dir, "evtenix_${System.currentTimeMillis()}.$ext")
        val src = DiskMedia.file(url) ?: throw IllegalStateException("no file")
        src.copyTo(out, overwrite = true)
        // The authority is the package name plus ".fileprovider", and the receiving app may read
        // the file only because of the grant flag below.
        val uri = FileProvider.getUriForFile(act, act.packageName + ".fileprovider", out)
        val send = Intent(Intent.ACTION_SEND).apply {
          type = if (isVideo(url)) "video/*" else "image/*"
          putExtra(Intent.EXTRA_STREAM, uri)
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        act.runOnUiThread { act.startActivity(Intent.createChooser(send, null)) }
      } catch (_: Exception) { /* tap did nothing */ }
    }
  }

  /**
   * Asks for confirmation, then removes the current page and reports its
   * original index via [onDelete]; closes the viewer when no page is left.
   */
  private fun askDelete() {
    // Captured before the confirmation dialog opens, so the page removed is the one shown when the
    // trash button was tapped.
    val idx = pager.currentItem
    MaterialAlertDialogBuilder(themed(act, true))
      .setTitle(labels.optString("deleteTitle", "Delete?"))
      .setPositiveButton(labels.optString("delete", "Delete")) { _, _ ->
        val (index, _) = entries.removeAt(idx)
        // Reports the index from the original `urls` list, not the current position, because
        // earlier deletions shift positions.
        onDelete(index)
        // Rebinding all pages and refreshing the counter keeps them in step with the shortened
        // `entries`; removing the last page closes the viewer instead.
        if (entries.isEmpty()) dismiss() else { pager.adapter?.notifyDataSetChanged(); updateCounter() }
      }
      .setNegativeButton(labels.optString("cancel", "Cancel"), null)
      .show()
  }
}
