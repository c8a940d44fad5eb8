/*
 * These tests cover the native top bar and the NativeUI calls. The top bar test checks that show
 * replies with a positive height, that Back and action taps send events, that update changes the
 * title and that hide removes it. The second test checks three calls. A light theme gives light
 * status-bar appearance and a light menu sheet. Text scaling resizes the list title and is
 * reported as capped at 1.6. Confetti adds one overlay view and replies only when that view goes
 * away.
 */
package net.evtenix.app

import android.util.TypedValue
import android.widget.TextView
import androidx.core.view.WindowCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import net.evtenix.stubs.WebPage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TopBarAndUITest {
    @Test
    fun topBarShowsSendsTapsUpdatesAndHides() {
        val page = WebPage()
        page.listen("NativeTopBar.back")
        page.listen("NativeTopBar.action")
        val actions = JSONArray("""[{"id":"add","symbol":"plus","title":"Add"},{"id":"find","symbol":"magnifyingglass","title":"Search"}]""")
        // Actions are tapped by title, so tapping Search must report the id "find".
        page.call("NativeTopBar.show", JSONObject().put("title", "Projects").put("back", true).put("actions", actions))
        assertTrue(page.replies("NativeTopBar.show")[0].getJSONObject("data").getDouble("height") > 0)
        page.tap("Back")
        page.tap("Search")
        assertEquals(1, page.events("NativeTopBar.back").size)
        assertEquals("find", page.events("NativeTopBar.action").single().getString("id"))
        page.call("NativeTopBar.update", JSONObject().put("title", "Clients"))
        assertTrue(page.view("Clients")!!.isShown)
        page.call("NativeTopBar.hide")
        // After hide, no view shows the title any more.
        assertNull(page.view("Clients"))
    }

    @Test
    fun themeTextScaleAndConfetti() {
        val page = WebPage()
        val window = page.activity.window
        page.call("NativeUI.setTheme", JSONObject().put("dark", false))
        assertFalse(NativeHost.dark)
        // A light theme turns on light status-bar appearance, which gives dark icons on a light
        // bar.
        assertTrue(WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars)
        page.call("NativeMenu.show", JSONObject().put("items", JSONArray("""[{"label":"One"}]""")))
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        // The attribute data is non-zero when the sheet's theme counts as light.
        val light = TypedValue().also { sheet.context.theme.resolveAttribute(com.google.android.material.R.attr.isLightTheme, it, true) }
        assertTrue(light.data != 0)
        // Cancel dismisses the sheet before the next part of the test.
        page.tap("Cancel")

        page.call("NativeTaskList.show", JSONObject().put("title", "Scaled"))
        val title = page.view("Scaled") as TextView
        val before = title.textSize
        page.call("NativeUI.setTextScale", JSONObject().put("scale", 1.4))
        // The 0.5 px tolerance covers rounding of the scaled text size.
        assertEquals(before * 1.4f, title.textSize, 0.5f)
        page.call("NativeUI.setTextScale", JSONObject().put("scale", 3))
        // The replies carry the applied scale: 1.4 stays 1.4, while 3 comes back as 1.6. Values
        // are rounded to one decimal before comparing.
        assertEquals(listOf(1.4, 1.6), page.replies("NativeUI.setTextScale").map { it.getJSONObject("data").getDouble("scale") }.map { Math.round(it * 10) / 10.0 })

        val overlay = NativeHost.overlay(page.bridge)
        val views = overlay.childCount
        page.call("NativeUI.confetti", JSONObject().put("count", 20))
        // The burst adds exactly one view to the overlay.
        assertEquals(views + 1, overlay.childCount)
        // No reply arrives while the burst runs.
        assertTrue(page.replies("NativeUI.confetti").isEmpty())
        // The burst runs 2.6 s by the clock, and ends at the next frame after that.
        assertTrue(page.until(4000) { page.replies("NativeUI.confetti").isNotEmpty() })
        // When the burst ends, its view is removed again.
        assertEquals(views, overlay.childCount)
    }
}
