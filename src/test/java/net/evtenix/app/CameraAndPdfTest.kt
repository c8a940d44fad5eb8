package net.evtenix.app

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import net.evtenix.stubs.ShadowCameraProvider
import net.evtenix.stubs.WebPage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CameraAndPdfTest {
    private fun photos(page: WebPage, i: Int) = page.replies("NativeMedia.capture")[i].getJSONObject("data").getJSONArray("photos")

    @Test
    fun captureResolvesTheKeptShots() {
        val page = WebPage()
        page.call("NativeMedia.capture", JSONObject().put("max", 2))
        page.permission(allow = true)
        page.tap("Take photo")
        assertTrue(page.until { page.view("1")?.isShown == true })
        page.tap("Take photo")
        assertTrue(page.until { page.replies("NativeMedia.capture").isNotEmpty() })
        val shots = photos(page, 0)
        assertEquals(2, shots.length())
        for (i in 0 until 2) {
            val shot = shots.getJSONObject(i)
            assertTrue(shot.getString("name").matches(Regex("IMG_\\d+_$i\\.jpg")))
            val bytes = Base64.decode(shot.getString("data"), Base64.DEFAULT)
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            assertEquals(listOf(0xFF, 0xD8), bytes.take(2).map { it.toInt() and 0xFF })
            // The stand-in's 3000 x 2000 frame, turned upright by its 90 degrees and scaled to 2048.
            assertEquals(2048 to 1365, opts.outHeight to opts.outWidth)
        }

        page.call("NativeMedia.capture", JSONObject().put("labels", JSONObject().put("done", "Use")))
        page.tap("Take photo")
        assertTrue(page.until { page.view("Use")?.isShown == true })
        page.tap("Use")
        page.call("NativeMedia.capture")
        page.tap("Take photo")
        assertTrue(page.until { page.view("1")?.isShown == true })
        page.tap("Close")
        page.tap("Discard")
        assertEquals(listOf(1, 0), (1..2).map { photos(page, it).length() })

        // Closed before the camera provider arrives, the session leaves no camera bound.
        @Suppress("DEPRECATION")
        CameraDialog(page.activity, true, "Done", "", "", "", 0) {}.apply { show(); onBackPressed() }
        page.settle()
        assertTrue(ShadowCameraProvider.bound.isEmpty())
    }

    @Test
    fun refusedCameraPermissionRejects() {
        val page = WebPage()
        page.call("NativeMedia.capture")
        page.permission(allow = false)
        assertEquals("camera permission denied", page.replies("NativeMedia.capture").single().getString("error"))
    }

    @Test
    fun htmlBecomesAPdfThatPreviewShowsAndShares() {
        val page = WebPage()
        page.call("Pdf.fromHtml", JSONObject().put("html", "<h1>Invoice 42</h1><p>Roof &amp; gutter</p>").put("filename", "a/b:c.pdf"))
        val uri = page.replies("Pdf.fromHtml")[0].getJSONObject("data").getString("uri")
        assertTrue(uri.startsWith("file://") && uri.endsWith("a_b_c.pdf"))
        val text = File(Uri.parse(uri).path!!).readText(Charsets.ISO_8859_1)
        assertTrue(text.startsWith("%PDF-") && text.contains("(Invoice 42 Roof & gutter)"))
        page.call("Pdf.fromHtml")
        assertEquals("html is required", page.replies("Pdf.fromHtml")[1].getString("error"))

        page.call("Pdf.preview", JSONObject().put("uri", uri))
        page.pass(50)
        val root = page.windows().first() as android.view.ViewGroup
        val list = page.find(root) { it is androidx.recyclerview.widget.RecyclerView } as androidx.recyclerview.widget.RecyclerView
        assertEquals(1, list.adapter!!.itemCount)
        val frame = list.parent as android.view.ViewGroup
        frame.getChildAt(2).performClick()  // share
        page.settle()
        val chooser = page.lines.single { it.has("started") }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getString("started"))
        assertEquals("content://net.evtenix.app.fileprovider/pdf/a_b_c.pdf", chooser.getJSONObject("send").getString("stream"))
        frame.getChildAt(1).performClick()  // close
        page.settle()
        assertTrue(page.replies("Pdf.preview").single().getBoolean("ok"))

        page.call("Pdf.preview")
        page.call("Pdf.preview", JSONObject().put("uri", "file:///nowhere/x.pdf"))
        val notPdf = File.createTempFile("notes", ".pdf").apply { writeText("not a pdf") }
        page.call("Pdf.preview", JSONObject().put("uri", Uri.fromFile(notPdf).toString()))
        assertEquals(listOf("uri is required", "file not found", "pdf failed"), page.replies("Pdf.preview").drop(1).map { it.getString("error") })
    }
}
