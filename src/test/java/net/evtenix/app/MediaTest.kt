package net.evtenix.app

import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import net.evtenix.stubs.WebPage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    // Pictures told apart by their sizes; "slow" ones arrive after 800 ms.
    private val requests = AtomicInteger()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            requests.incrementAndGet()
            val (w, h) = ex.requestURI.path.removePrefix("/").removeSuffix(".png").split("x").let { it[0].toInt() to it[1].toInt() }
            if (ex.requestURI.query == "slow") Thread.sleep(800)
            val out = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
            ex.sendResponseHeaders(200, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        start()
    }
    private fun url(w: Int, h: Int, slow: Boolean = false) = "http://127.0.0.1:${server.address.port}/${w}x$h.png" + if (slow) "?slow" else ""

    @After fun stop() = server.stop(0)

    private fun size(v: ImageView) = (v.drawable as? BitmapDrawable)?.bitmap?.let { it.width to it.height }

    @Test
    fun viewerPagesDeletesByOriginalIndexAndResolvesOnClose() {
        val page = WebPage()
        page.listen("NativeMedia.mediaDelete")
        page.call("NativeMedia.open", JSONObject().put("urls", JSONArray(listOf(url(90, 60), url(80, 80), url(60, 90))))
            .put("index", 1).put("canDelete", true))
        val root = page.view("2 / 3")!!.parent as FrameLayout
        val pager = root.getChildAt(0) as ViewGroup
        fun shown(): ImageView? = ((pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(
            (pager as androidx.viewpager2.widget.ViewPager2).currentItem)?.itemView as? FrameLayout)?.getChildAt(0) as? ImageView
        assertTrue(page.until { shown()?.let(::size) == (80 to 80) })
        // The picture is fitted to the page and centred.
        val fit = FloatArray(9).also { shown()!!.imageMatrix.getValues(it) }
        assertEquals(minOf(shown()!!.width, shown()!!.height) / 80f, fit[android.graphics.Matrix.MSCALE_X], 0.01f)
        assertEquals((shown()!!.height - 80 * fit[android.graphics.Matrix.MSCALE_Y]) / 2, fit[android.graphics.Matrix.MTRANS_Y], 0.5f)
        // A single tap on the picture hides the buttons, and the next shows them again.
        fun tapPicture() {
            val t = android.os.SystemClock.uptimeMillis()
            shown()!!.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 50f, 50f, 0))
            shown()!!.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 50f, 50f, 0))
            page.pass(400)
        }
        tapPicture()
        assertEquals(android.view.View.GONE, root.getChildAt(1).visibility)
        tapPicture()
        assertEquals(android.view.View.VISIBLE, root.getChildAt(1).visibility)

        root.getChildAt(3).performClick()  // share
        assertTrue(page.until { page.lines.any { it.has("started") } })
        val stream = page.lines.single { it.has("started") }.getJSONObject("send").getString("stream")
        assertTrue(stream, stream.matches(Regex("content://net\\.evtenix\\.app\\.fileprovider/share/evtenix_\\d+\\.png")))

        root.getChildAt(4).performClick()  // trash
        page.settle()
        page.tap("Delete")
        assertTrue(page.view("2 / 2")!!.isShown)
        root.getChildAt(4).performClick()
        page.settle()
        page.tap("Delete")
        assertEquals(listOf(1, 2), page.events("NativeMedia.mediaDelete").map { it.getInt("index") })
        assertTrue(page.replies("NativeMedia.open").isEmpty())
        root.getChildAt(1).performClick()  // close
        page.settle()
        assertEquals(1, page.replies("NativeMedia.open").size)
        page.call("NativeMedia.open", JSONObject().put("urls", JSONArray()))
        assertEquals(2, page.replies("NativeMedia.open").size)
    }

    @Test
    fun listThumbsAndAvatarsLoadIntoRecycledViews() {
        val page = WebPage()
        fun rows(thumbs: List<String>) = JSONArray().put(JSONObject().put("items", JSONArray()
            .put(JSONObject().put("id", "p").put("kind", "photorow").put("thumbs", JSONArray(thumbs)))
            .put(JSONObject().put("id", "w").put("title", "Worker").put("initials", "AB").put("avatar", url(40, 40, slow = true)))))
        page.call("NativeTaskList.show", JSONObject().put("sections", rows(listOf(url(30, 20), url(20, 30)))))
        page.pass(50)
        val rv = page.find(NativeHost.overlay(page.bridge).getChildAt(0)) { it is RecyclerView } as RecyclerView
        fun tile(i: Int) = ((((rv.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(i) as ViewGroup).getChildAt(0) as ImageView)
        val avatar = ((rv.getChildAt(1) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) as ImageView
        val initials = size(avatar)
        assertTrue(page.until { size(tile(0)) == (30 to 20) && size(tile(1)) == (20 to 30) })
        assertEquals(initials, size(avatar))
        assertTrue(page.until { size(avatar) == (40 to 40) })

        // The first tile is given a slow picture, then at once a quick one: the slow one never shows.
        page.call("NativeTaskList.setData", JSONObject().put("sections", rows(listOf(url(50, 10, slow = true), url(20, 30)))))
        page.call("NativeTaskList.setData", JSONObject().put("sections", rows(listOf(url(10, 50), url(20, 30)))))
        assertTrue(page.until { size(tile(0)) == (10 to 50) })
        page.until(1500) { false }
        assertEquals(10 to 50, size(tile(0)))
    }

    @Test
    fun diskMediaCachesDownloads() {
        val page = WebPage()
        val u = url(7, 7)
        val first = DiskMedia.file(u)!!
        assertEquals(1, requests.get())
        assertEquals(first, DiskMedia.file(u))
        assertEquals(1, requests.get())
        first.writeBytes(ByteArray(0))
        assertTrue(DiskMedia.file(u)!!.length() > 0)
        assertEquals(2, requests.get())
        assertNull(DiskMedia.file(File(page.activity.cacheDir, "x.png").toURI().toString()))
    }
}
