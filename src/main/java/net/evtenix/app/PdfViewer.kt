/*
 * Shows a PDF full screen as a vertical list of page images, with close and share buttons laid
 * over it. onCreate opens the file read-only and builds one PdfRenderer that lives as long as the
 * dialog. The list adapter renders a page into a fresh bitmap each time a row is bound. On dismiss
 * the renderer and descriptor are closed and then onClosed runs. Share hands the same file to
 * other apps through a FileProvider URI.
 */
package net.evtenix.app

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File

/**
 * Full-screen PDF preview backed by android.graphics.pdf.PdfRenderer. Each page
 * is rendered lazily in a RecyclerView.
 */
internal class PdfViewer(
    private val act: Activity,
    private val file: File,
    private val onClosed: () -> Unit
) : Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {

    /**
     * Opened in onCreate and closed only in the dismiss listener; pages are rendered from it for
     * the whole time the dialog is shown.
     */
    private var renderer: PdfRenderer? = null
    private var pfd: ParcelFileDescriptor? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = context

        val root = FrameLayout(ctx).apply { setBackgroundColor(0xFF2A2622.toInt()) }

        // Opening throws if the file is unreadable or is not a valid PDF; the descriptor is then
        // closed and the error goes on to the caller of show.
        pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        renderer = try { PdfRenderer(pfd!!) } catch (e: Exception) { pfd?.close(); throw e }
        val r = renderer!!

        val list = RecyclerView(ctx).apply {
            layoutManager = LinearLayoutManager(ctx)
            clipToPadding = false
            // The top padding keeps the first page clear of the buttons overlaid at the top;
            // clipToPadding false lets pages scroll under that area.
            setPadding(0, dp(ctx, 64), 0, dp(ctx, 16))
        }
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // One row per PDF page.
            override fun getItemCount() = r.pageCount
            override fun onCreateViewHolder(parent: ViewGroup, vt: Int): RecyclerView.ViewHolder {
                val iv = ImageView(ctx).apply {
                    layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
                    adjustViewBounds = true
                    setPadding(dp(ctx, 10), dp(ctx, 6), dp(ctx, 10), dp(ctx, 6))
                }
                // The holder keeps no state of its own; onBindViewHolder reaches the ImageView
                // through itemView.
                return object : RecyclerView.ViewHolder(iv) {}
            }
            override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int) {
                // The 20dp taken off matches the 10dp left and right padding set on each row's
                // ImageView.
                val width = ctx.resources.displayMetrics.widthPixels - dp(ctx, 20)
                // PdfRenderer allows only one open page at a time, so pages are opened under the
                // renderer's lock and closed by use before the next is opened.
                synchronized(r) {
                    // The bitmap height keeps the page's aspect ratio: a 1000 px width and a
                    // 612×792 page give 1000 × 792 / 612 = 1294 px.
                    r.openPage(pos).use { page ->
                        val bmp = Bitmap.createBitmap(width, (width.toFloat() * page.height / page.width).toInt(), Bitmap.Config.ARGB_8888)
                        // Rendering draws over the bitmap's existing contents, so it is filled
                        // white first; otherwise transparent page areas would show the dark
                        // background.
                        bmp.eraseColor(Color.WHITE)
                        page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        (h.itemView as ImageView).setImageBitmap(bmp)
                    }
                }
            }
        }
        root.addView(list, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // Close button.
        val close = ImageView(ctx).apply {
            setImageResource(R.drawable.ic_close_regular)
            imageTintList = tint(Color.WHITE)
            scaleType = ImageView.ScaleType.CENTER
            background = roundRect(0x66000000, dp(ctx, 22))
            isClickable = true
            setOnClickListener { dismiss() }
        }
        // A 44dp button pinned to the top-left corner, 10dp in from each edge.
        root.addView(close, FrameLayout.LayoutParams(dp(ctx, 44), dp(ctx, 44), Gravity.TOP or Gravity.START).also {
            it.topMargin = dp(ctx, 10); it.leftMargin = dp(ctx, 10)
        })

        // Share button — lets the user save/forward the local file.
        val share = ImageView(ctx).apply {
            setImageResource(R.drawable.p_share_network_regular)
            imageTintList = tint(Color.WHITE)
            scaleType = ImageView.ScaleType.CENTER
            background = roundRect(0x66000000, dp(ctx, 22))
            isClickable = true
            setOnClickListener { share() }
        }
        // Mirrors the close button in the top-right corner.
        root.addView(share, FrameLayout.LayoutParams(dp(ctx, 44), dp(ctx, 44), Gravity.TOP or Gravity.END).also {
            it.topMargin = dp(ctx, 10); it.rightMargin = dp(ctx, 10)
        })

        setContentView(root)
        padBySystemInsets(root)

        setOnDismissListener {
            // Close errors are swallowed so that onClosed always runs and the pending plugin call
            // is settled.
            try { renderer?.close(); pfd?.close() } catch (_: Exception) {}
            onClosed()
        }
    }

    private fun share() {
        // The authority must match a FileProvider declared for this app, and the file must sit in
        // a path that provider exposes, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(act, act.packageName + ".fileprovider", file)
        val i = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the receiving app read the content URI without any storage permission of its
            // own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        act.startActivity(Intent.createChooser(i, null))
    }

}
