/*
 * Runs a fullscreen camera session that can take several shots and returns every kept JPEG in one
 * callback. onCreate builds the overlay views and, asynchronously, binds a back-camera preview and
 * ImageCapture to the host activity's lifecycle. takeShot captures on a single background thread
 * and encodes there via toJpeg. It then posts the result to the UI thread, which owns the shots
 * list and the busy and finished flags. Done, the close button, back and cancel all lead to
 * finish. finish runs once: it unbinds the camera, stops the worker, dismisses the dialog and
 * calls onResult.
 */
package net.evtenix.app

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import kotlin.math.max

/**
 * Fullscreen in-app camera.
 *
 * Behavior:
 *  - Opens the back camera with CameraX ImageCapture.
 *  - Shutter captures a frame, encodes it as JPEG (downscaled to max 2048px, quality 85) and
 *    adds it to a running session list. The session stays open for multiple shots.
 *  - A "<done>" button (with a live shot counter) confirms and returns all shots at once via
 *    [onResult]. The X close asks before discarding when shots were already taken.
 *
 * Results are handed back as one batch: a List<Pair<name, bytes>>.
 */
class CameraDialog(
    private val activity: AppCompatActivity,
    private val dark: Boolean,
    private val done: String,
    private val discardTitle: String,
    private val discard: String,
    private val keep: String,
    /** Max captures; 0 or less = unlimited. */
    private val max: Int,
    private val onResult: (List<Pair<String, ByteArray>>) -> Unit
) : Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {

    /**
     * A single thread receives capture callbacks and does the JPEG encoding, which keeps decoding
     * off the UI thread. finish shuts it down, and takeShot refuses to start once finished is set.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Holds the shots in capture order as file name and JPEG bytes. It is touched only on the UI
     * thread and is copied with toList before being handed to onResult.
     */
    private val shots = ArrayList<Pair<String, ByteArray>>()
    /**
     * Both stay null until the provider future completes. A shutter tap before then returns early
     * in takeShot, and finish tolerates a null provider.
     */
    private var capture: ImageCapture? = null
    private var provider: ProcessCameraProvider? = null
    /**
     * Assigned in onCreate. takeShot's callback reads them, and that works because the shutter
     * that calls takeShot is itself created in onCreate.
     */
    private lateinit var counter: TextView
    private lateinit var flash: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = context

        val root = FrameLayout(ctx).apply { setBackgroundColor(Color.BLACK) }
        val previewView = PreviewView(ctx).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
        // Views added later sit on top, so the order of the addView calls sets the stacking from
        // the preview up to the buttons.
        root.addView(previewView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // Shutter white-flash overlay (sits above preview, below controls).
        flash = View(ctx).apply { setBackgroundColor(Color.WHITE); alpha = 0f }
        root.addView(flash, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // Close button (top-left).
        val close = ImageButton(ctx).apply {
            setImageResource(R.drawable.ic_close_regular)
            imageTintList = tint(Color.WHITE)
            // 0x66000000 is ARGB black at alpha 0x66 (about 40%), giving a translucent backing for
            // the white icon.
            background = roundRect(0x66000000, dp(ctx, 22))
            contentDescription = "Close"
            setOnClickListener { askLeave() }
        }
        root.addView(
            close,
            FrameLayout.LayoutParams(dp(ctx, 44), dp(ctx, 44), Gravity.TOP or Gravity.START).apply {
                topMargin = dp(ctx, 12); leftMargin = dp(ctx, 16)
            }
        )

        // Running shot counter, shown after the first capture (top-center pill).
        counter = TextView(ctx).apply {
            setTsz(14f)
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            background = roundRect(0x66000000, dp(ctx, 16))
            setPadding(dp(ctx, 14), dp(ctx, 6), dp(ctx, 14), dp(ctx, 6))
            visibility = View.GONE
        }
        root.addView(
            counter,
            FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER_HORIZONTAL or Gravity.TOP).apply {
                topMargin = dp(ctx, 18)
            }
        )

        // Shutter button (bottom-center).
        val shutterBtn = FrameLayout(ctx).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setStroke(dp(ctx, 4), Color.WHITE)
                setColor(Color.TRANSPARENT)
            }
            val inner = View(ctx).apply {
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.WHITE) }
            }
            addView(inner, FrameLayout.LayoutParams(dp(ctx, 56), dp(ctx, 56), Gravity.CENTER))
            isClickable = true
            contentDescription = "Take photo"
            setOnClickListener { takeShot() }
        }
        shutter = shutterBtn
        root.addView(
            shutterBtn,
            FrameLayout.LayoutParams(dp(ctx, 76), dp(ctx, 76), Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM).apply {
                bottomMargin = dp(ctx, 40)
            }
        )

        // Done button (bottom-right): hidden until the first shot is taken.
        doneBtn = TextView(ctx).apply {
            text = done
            setTsz(16f)
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.WHITE)
            background = roundRect(Pal.ACCENT, dp(ctx, 22))
            setPadding(dp(ctx, 20), dp(ctx, 11), dp(ctx, 20), dp(ctx, 11))
            visibility = View.GONE
            // Passes a copy, so later changes to shots cannot reach the caller's list.
            setOnClickListener { finish(shots.toList()) }
        }
        root.addView(
            doneBtn,
            FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.END).apply {
                bottomMargin = dp(ctx, 54); rightMargin = dp(ctx, 20)
            }
        )

        setContentView(root)
        root.padBySystemInsets()
        // A cancel leads to the same confirmation as the close button.
        setOnCancelListener { askLeave() }
        // Makes the dialog window fill the screen in both directions.
        window?.setLayout(MATCH_PARENT, MATCH_PARENT)

        // Start the camera.
        val future = ProcessCameraProvider.getInstance(ctx)
        // The listener runs on the main executor, so provider and capture are assigned on the UI
        // thread, which is also where takeShot and finish read them. A session that finished
        // before then binds nothing, as no later finish would unbind it.
        future.addListener({
            if (finished) return@addListener
            try {
                val cp = future.get()
                provider = cp
                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }
                val cap = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .build()
                capture = cap
                // Clears any use cases already bound to the process-wide provider before this
                // session's preview and capture are bound.
                cp.unbindAll()
                // Binding is tied to the activity's lifecycle, not the dialog's. The camera stays
                // bound until finish calls unbindAll or the activity's lifecycle ends.
                cp.bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA, preview, cap)
            } catch (e: Exception) {
                // onResult receives an empty list, the same as a discard.
                finish(emptyList()) // camera unavailable → close
            }
        }, ContextCompat.getMainExecutor(ctx))
    }

    /**
     * Declared here but assigned in onCreate before any click can reach takeShot's callback.
     */
    private lateinit var doneBtn: TextView
    private var shutter: FrameLayout? = null
    /**
     * busy allows one capture at a time. It is set before takePicture and cleared on the UI thread
     * in both the success and error callbacks.
     */
    private var busy = false
    /**
     * Set only by finish. It makes finish run once and blocks new shots after the session ends.
     */
    private var finished = false

    private fun takeShot() {
        // Until the camera future completes, capture is null and the tap does nothing.
        val cap = capture ?: return
        if (busy || finished) return // ignore taps while a capture is in flight / after finishing
        busy = true
        // Quick white flash for feedback.
        flash.alpha = 0.8f
        // The flash fades from 0.8 to 0 over 160 ms and runs whether or not the capture later
        // succeeds.
        flash.animate().alpha(0f).setDuration(160).start()
        // The callbacks run on worker, not on the UI thread, which is why the code below hops back
        // with runOnUiThread.
        cap.takePicture(worker, object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                // The finally block releases the frame even if encoding throws. A failed encode
                // gives null, and that shot is dropped.
                val bytes = try { image.toJpeg() } catch (_: Exception) { null } finally { image.close() }
                activity.runOnUiThread {
                    busy = false
                    if (bytes != null) {
                        // The list size follows the timestamp, so two shots in the same
                        // millisecond still get distinct names: IMG_<ms>_0.jpg, then
                        // IMG_<ms>_1.jpg. With max = 3, the third success finishes the session.
                        shots.add("IMG_${System.currentTimeMillis()}_${shots.size}.jpg" to bytes)
                        counter.text = shots.size.toString()
                        counter.visibility = View.VISIBLE
                        doneBtn.visibility = View.VISIBLE
                        // Capped field reached its max → complete without a manual Done.
                        if (max > 0 && shots.size >= max) finish(shots.toList())
                    }
                    // If encoding failed, silently skip this shot and keep the session.
                }
            }

            // Only busy is reset, on the UI thread where takeShot reads it. The shots list is
            // unchanged.
            override fun onError(e: ImageCaptureException) {
                // Swallow the error, keep shooting.
                activity.runOnUiThread { busy = false }
            }
        })
    }

    /** Encode one captured frame to an upright JPEG (≤2048px). */
    private fun ImageProxy.toJpeg(): ByteArray {
        // Relies on ImageCapture's default JPEG output, where plane 0 holds the whole compressed
        // image.
        val buffer = planes[0].buffer
        val data = ByteArray(buffer.remaining()).also { buffer.get(it) }
        // CameraX reports rotation separately instead of rotating the bytes, so it is applied in
        // the matrix below to make the output upright.
        val rotation = imageInfo.rotationDegrees.toFloat()
        // The first decode reads only outWidth and outHeight, without allocating pixels.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, opts)
        var sample = 1
        // Halves until the longer side is at most 4096. For example, 8000×6000 gives sample 2 (a
        // 4000 long side), while 4000×3000 keeps sample 1.
        while (max(opts.outWidth, opts.outHeight) / sample > 4096) sample *= 2
        val bmp = BitmapFactory.decodeByteArray(
            data, 0, data.size,
            BitmapFactory.Options().apply { inSampleSize = sample }
        )
        // Targets a longer side of 2048. For a 4000×3000 decode the scale is 0.512, giving
        // 2048×1536. Images already at or below 2048 get a scale of 1 or more, which is not
        // applied, so they are never enlarged.
        val scale = 2048f / max(bmp.width, bmp.height)
        val m = Matrix().apply { postRotate(rotation); if (scale < 1f) postScale(scale, scale) }
        // filter = true smooths the downscale. createBitmap places the rotated result at positive
        // coordinates, so the frame is not clipped.
        val rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
        return ByteArrayOutputStream().let { out ->
            rotated.compress(Bitmap.CompressFormat.JPEG, 85, out)
            out.toByteArray()
        }
    }

    /**
     * With no shots there is nothing to lose, so it finishes at once. Otherwise discard finishes
     * with an empty list, and keep only closes the prompt, so the session continues.
     */
    private fun askLeave() {
        if (shots.isEmpty()) { finish(emptyList()); return }
        MaterialAlertDialogBuilder(themed(activity, dark))
            .setTitle(discardTitle)
            .setPositiveButton(discard) { _, _ -> finish(emptyList()) }
            .setNegativeButton(keep, null)
            .show()
    }

    /**
     * Back leads to the same confirmation as the close button instead of the default cancel.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = askLeave()

    private fun finish(result: List<Pair<String, ByteArray>>) {
        // Prevents a second delivery, for example a Done tap after a max-reached finish, or a
        // discard after the session already ended.
        if (finished) return
        finished = true
        // Any exception from unbinding is ignored, so dismissal and onResult still run.
        try { provider?.unbindAll() } catch (_: Exception) {}
        // shutdown stops the worker from accepting new tasks without interrupting a task already
        // running.
        worker.shutdown()
        dismiss()
        // Called after dismiss, on the UI thread, since every caller of finish here runs there.
        onResult(result)
    }
}
