package net.evtenix.app

import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.WindowCompat
import net.evtenix.stubs.WebPage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HeaderAndPromptTest {
    @Test
    fun projectHeaderSendsItsTapsAndMenuEntries() {
        val page = WebPage()
        for (e in listOf("tab", "back", "invoice", "edit", "menuAction")) page.listen("NativeProjectHeader.$e")
        val tabs = JSONArray("""[{"id":"tasks","label":"Tasks"},{"id":"files","label":"Files"}]""")
        page.call("NativeProjectHeader.show", JSONObject().put("title", "House").put("tabs", tabs)
            .put("canInvoice", true).put("canEdit", true).put("pct", 140).put("summaryLeft", "Left side"))
        assertTrue(page.replies("NativeProjectHeader.show")[0].getJSONObject("data").getDouble("height") > 0)
        // pct 140 is clamped: the progress row's first text reads 100%.
        val header = page.view("Left side")!!.parent.parent as ViewGroup
        assertEquals("100%", ((header.getChildAt(2) as ViewGroup).getChildAt(0) as TextView).text.toString())
        for (t in listOf("Files", "Back", "Invoice", "Edit")) page.tap(t)
        page.call("NativeProjectHeader.update", JSONObject().put("menu", true).put("canInvoice", true)
            .put("menuInvoice", "Make invoice").put("canEdit", true).put("menuEdit", "Edit project")
            .put("menuExtra", JSONArray("""[{"id":"archive","title":"Archive"},{"title":"No id"}]""")).put("compact", true))
        assertNull(page.view("Invoice"))
        assertFalse(page.view("Left side")?.isShown ?: false)
        for (entry in listOf("Make invoice", "Edit project", "Archive")) { page.tap("More"); page.tap(entry) }
        assertEquals("files", page.events("NativeProjectHeader.tab")[0].getString("id"))
        assertEquals(1, page.events("NativeProjectHeader.back").size)
        assertEquals(2, page.events("NativeProjectHeader.invoice").size)
        assertEquals(2, page.events("NativeProjectHeader.edit").size)
        assertEquals("archive", page.events("NativeProjectHeader.menuAction").single().getString("id"))

        val first = NativeHost.overlay(page.bridge).getChildAt(0)
        page.call("NativeProjectHeader.hide")
        page.call("NativeProjectHeader.show", JSONObject().put("title", "Again"))
        assertNotSame(first, NativeHost.overlay(page.bridge).getChildAt(0))
        page.call("NativeProjectHeader.beginSwipe")
        assertEquals("no header", page.replies("NativeProjectHeader.beginSwipe")[0].getString("error"))
    }

    @Test
    fun promptResolvesValuesOrCancelledOnce() {
        val page = WebPage()
        val fields = JSONArray("""[{"id":"name","placeholder":"Name"},{"id":"price","placeholder":"Price","keyboard":"decimal","value":"1"}]""")
        page.call("NativeDetail.prompt", JSONObject().put("title", "New item").put("fields", fields))
        page.type("Chair", into = "Name")
        page.tap("OK")
        page.call("NativeDetail.prompt", JSONObject().put("fields", fields))
        page.tap("Cancel")
        page.call("NativeDetail.prompt", JSONObject().put("fields", fields))
        page.back()
        val replies = page.replies("NativeDetail.prompt").map { it.getJSONObject("data") }
        assertEquals("""{"name":"Chair","price":"1"}""", replies[0].getJSONObject("values").toString())
        assertEquals(listOf(true, true), replies.drop(1).map { it.getBoolean("cancelled") })
    }

    @Test
    fun pageLoadClearsTheOverlayAndChromeColoursTheBars() {
        val page = WebPage()
        val window = page.activity.window
        @Suppress("DEPRECATION")
        assertEquals(Pal.bg(true), window.statusBarColor)
        assertFalse(WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars)
        page.call("NativeTabs.setItems", JSONObject().put("items", JSONArray("""[{"id":"a","title":"A"}]""")))
        assertEquals(1, NativeHost.overlay(page.bridge).childCount)
        // A new page load clears the overlay, and after it the page is nudged with scroll events.
        val web = page.bridge.webView
        shadowOf(web).webViewClient.onPageStarted(web, "https://localhost/", null)
        shadowOf(web).webViewClient.onPageFinished(web, "https://localhost/")
        assertEquals(0, NativeHost.overlay(page.bridge).childCount)
        assertEquals(0f, NativeHost.tabBarDp)
        page.pass(3000)
        assertEquals("window.dispatchEvent(new Event('scroll'))", shadowOf(page.bridge.webView).lastEvaluatedJavascript)
    }
}
