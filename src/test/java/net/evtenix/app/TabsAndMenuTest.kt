/*
 * These tests drive the native tab bar and action menu through a WebPage: they call bridge methods
 * with JSON arguments, tap views by their text, and check the replies and events the page
 * collected. The tab test checks three things. The setItems reply carries the bar's height. Only
 * user taps raise events, while select and setItems stay silent. Hiding the bar leaves a height of
 * 0, and refilling it does not change that. The menu test checks that each show gets exactly one
 * reply, carrying either the tapped index or -1.
 */
package net.evtenix.app

import android.view.View
import net.evtenix.stubs.WebPage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TabsAndMenuTest {
    /**
     * The third tab has no symbol, and tapping it raises NativeTabs.assistant instead of
     * tabSelected.
     */
    private val tabs = JSONArray("""[{"id":"home","title":"Home","symbol":"square.grid.2x2"},
        {"id":"team","title":"Team","symbol":"person.2"},{"id":"assistant","title":"Assistant"}]""")

    @Test
    fun tabBarReportsItsHeightAndSendsOnlyTaps() {
        val page = WebPage()
        page.listen("NativeTabs.tabSelected")
        page.listen("NativeTabs.assistant")
        page.call("NativeTabs.setItems", JSONObject().put("items", tabs).put("selected", "home"))
        val bottom = NativeHost.safeInsetsDp(page.bridge).second
        // The expected height is 81 dp plus the bottom inset, so a 24 dp inset gives 105; the 0.01
        // tolerance absorbs float rounding.
        assertEquals(81.0 + bottom, page.replies("NativeTabs.setItems")[0].getJSONObject("data").getDouble("height"), 0.01)
        page.call("NativeTabs.setHidden", JSONObject().put("hidden", false))
        page.tap("Team")
        page.tap("Assistant")
        // Tapping Assistant adds no tabSelected event, so only "team" is listed.
        assertEquals(listOf("team"), page.events("NativeTabs.tabSelected").map { it.getString("id") })
        assertEquals(1, page.events("NativeTabs.assistant").size)
        // Programmatic changes send nothing.
        page.call("NativeTabs.select", JSONObject().put("id", "home"))
        page.call("NativeTabs.setItems", JSONObject().put("items", tabs).put("selected", "team"))
        assertEquals(1, page.events("NativeTabs.tabSelected").size)
        page.call("NativeTabs.setHidden", JSONObject().put("hidden", true))
        assertEquals(View.GONE, NativeHost.tabsView!!.visibility)
        assertEquals(0f, NativeHost.tabBarDp)
        // Refilling a hidden bar keeps its height at 0.
        page.call("NativeTabs.setItems", JSONObject().put("items", tabs))
        assertEquals(0f, NativeHost.tabBarDp)
        // With no argument at all, the call replies with an error instead of data.
        page.call("NativeTabs.setItems")
        assertEquals("items is required", page.replies("NativeTabs.setItems").last().getString("error"))
    }

    @Test
    fun menuResolvesTheTappedIndexOrMinusOneOnce() {
        val page = WebPage()
        val items = JSONArray("""[{"label":"Edit"},{"label":"Delete","danger":true}]""")
        page.call("NativeMenu.show", JSONObject().put("items", items).put("title", "Task"))
        page.tap("Delete")
        page.call("NativeMenu.show", JSONObject().put("items", items))
        page.tap("Cancel")
        page.call("NativeMenu.show", JSONObject().put("items", items))
        page.back()
        // Indexes are zero-based, so Delete gives 1, while Cancel and back both give -1; exactly
        // three replies prove that no show answered twice.
        assertEquals(listOf(1, -1, -1), page.replies("NativeMenu.show").map { it.getJSONObject("data").getInt("index") })
        page.call("NativeMenu.show")
        assertEquals("items is required", page.replies("NativeMenu.show").last().getString("error"))
    }
}
