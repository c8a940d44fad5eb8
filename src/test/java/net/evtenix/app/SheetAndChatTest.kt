package net.evtenix.app

import android.widget.EditText
import net.evtenix.stubs.WebPage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SheetAndChatTest {
    private val sections = JSONArray("""[
        {"header":"Job","items":[{"id":"name","title":"Name","value":"Roof","accessory":"chevron","swipe":true},
                                 {"id":"notify","title":"Notify","toggle":"off"},
                                 {"id":"kind","title":"Kind","items":[{"id":"k1","title":"Repair"},{"id":"k2","title":"New"}]}]},
        {"footer":"Saved on change","items":[{"id":"note","style":"input","placeholder":"Note"},
                                              {"id":"del","title":"Delete","style":"destructive"}]}]""")

    @Test
    fun detailSheetSendsActionsAndClosesOnlyByTheUser() {
        val page = WebPage()
        page.listen("NativeDetail.detailAction")
        page.listen("NativeDetail.detailClose")
        page.call("NativeDetail.open", JSONObject().put("title", "Task").put("sections", sections))
        assertTrue(page.view("JOB")!!.isShown && page.view("Saved on change")!!.isShown)
        page.tap("Roof")
        page.tap("Notify")  // the switch, named by its row's title
        page.tap("Kind")
        page.tap("New")
        page.type("Fix gutter", into = "Note")
        page.tap("Delete")
        // A sideways swipe on a swipe row reports "swipe", and the row stays.
        val row = generateSequence(page.view("Roof")) { it.parent as? android.view.View }.first { it.parent is androidx.recyclerview.widget.RecyclerView }
        val list = row.parent as android.view.View
        val y = row.top + row.height / 2f
        val t = android.os.SystemClock.uptimeMillis()
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 250f, y, 0))
        for (i in 1..10) list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 16L, android.view.MotionEvent.ACTION_MOVE, 250f - i * 40f, y, 0))
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_UP, -150f, y, 0))
        page.pass(1000)
        assertTrue(page.view("Roof")!!.isShown)
        val actions = page.events("NativeDetail.detailAction").map { it.getString("id") + ":" + it.getString("action") }
        assertEquals(listOf("name:tap", "notify:on", "kind:k2", "note:input:Fix gutter", "del:tap", "name:swipe"), actions)

        // A second open reuses the sheet; the typed field keeps its view.
        val dialog = ShadowDialog.getLatestDialog()
        val field = page.view("Fix gutter") as EditText
        page.call("NativeDetail.open", JSONObject().put("title", "Task 2").put("sections", sections))
        assertSame(dialog, ShadowDialog.getLatestDialog())
        assertSame(field, page.view("Fix gutter"))
        page.tap("Close")
        assertEquals(1, page.events("NativeDetail.detailClose").size)

        page.call("NativeDetail.open", JSONObject().put("sections", sections))
        page.call("NativeDetail.close")
        assertNull(page.view("Roof"))
        assertEquals(1, page.events("NativeDetail.detailClose").size)
    }

    @Test
    fun chatPaneShowsMessagesSendsAndCloses() {
        val page = WebPage()
        page.listen("NativeChat.chatSend")
        page.listen("NativeChat.chatClose")
        val messages = JSONArray("""[{"id":"1","text":"Hello","author":"Ann","time":"9:00"},{"id":"2","text":"Hi Ann","mine":true}]""")
        page.call("NativeChat.open", JSONObject().put("title", "Ann").put("subtitle", "Roofer")
            .put("placeholder", "Message").put("messages", messages))
        page.pass(300)
        assertTrue(page.view("Hello")!!.isShown && page.view("Hi Ann")!!.isShown)
        page.call("NativeChat.update", JSONObject().put("messages", messages.put(JSONObject("""{"id":"3","text":"See you"}"""))))
        assertTrue(page.view("See you")!!.isShown)
        assertTrue(page.view("Roofer")!!.isShown)

        page.type("  On my way ", into = "Message")
        val field = page.view("  On my way ") as EditText
        page.tap("Send")
        assertEquals("", field.text.toString())
        page.type("   ", into = "Message")
        page.tap("Send")
        assertEquals(listOf("On my way"), page.events("NativeChat.chatSend").map { it.getString("text") })

        page.tap("Back")
        page.pass(500)
        assertEquals(1, page.events("NativeChat.chatClose").size)
        assertNull(page.view("Hello"))
        page.call("NativeChat.open", JSONObject().put("messages", messages))
        page.pass(300)
        page.call("NativeChat.close")
        page.pass(500)
        assertNull(page.view("Hello"))
        assertEquals(1, page.events("NativeChat.chatClose").size)
    }
}
