/*
 * These tests drive the native task list overlay through a WebPage. show builds the list's JSON
 * from fixed defaults plus any overriding keys and calls NativeTaskList.show, then takes the
 * overlay's first child as the TaskListView. The helpers row, find and drag locate a row by its
 * text, find a view by type, and send a synthetic touch gesture. The tests cover card grouping and
 * row taps, then filters, swipes, pull-to-refresh, the floating button and the header menu, and
 * finally drag reordering, the empty text and hiding.
 */
package net.evtenix.app

import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import net.evtenix.stubs.WebPage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskListTest {
    /**
     * The first section holds a stage and two tasks: t1 is checkable and offers submit and photo,
     * and t2 carries a one-entry menu. The second section holds a heading and a row with two
     * thumbnails.
     */
    private val sections = JSONArray("""[
        {"items":[{"id":"s1","kind":"stage","title":"Framing","count":"2"},
                  {"id":"t1","title":"Task one","checkable":true,"canSubmit":true,"canPhoto":true},
                  {"id":"t2","title":"Task two","menu":[{"id":"archive","title":"Archive"}]}]},
        {"items":[{"id":"h","kind":"heading","title":"Photos"},{"id":"p","kind":"photorow","thumbs":["x:a","x:b"]}]}]""")

    private fun show(page: WebPage, extra: JSONObject = JSONObject()): TaskListView {
        val o = JSONObject().put("title", "My tasks").put("sections", sections)
            .put("filters", JSONArray("""[{"id":"all","title":"All"},{"id":"mine","title":"Mine"}]""")).put("selected", "all")
        // JSONObject.put replaces existing keys, so extra overrides the defaults; for example, the
        // reorder test swaps in its own sections this way.
        for (k in extra.keys()) o.put(k, extra.get(k))
        page.call("NativeTaskList.show", o)
        page.pass(50)
        return NativeHost.overlay(page.bridge).getChildAt(0) as TaskListView
    }

    /**
     * The helper walks up from the view showing the text until it reaches the view whose parent is
     * the RecyclerView, which is the row's item root. If the text is absent or no such ancestor
     * exists, first throws NoSuchElementException.
     */
    private fun row(page: WebPage, title: String) = generateSequence(page.view(title)) { it.parent as? View }
        .first { it.parent is RecyclerView } as FrameLayout

    /**
     * This is a depth-first search. A leaf that does not match fails its ViewGroup cast,
     * runCatching turns that into null, and the search moves on to the next child. If nothing
     * matches, firstNotNullOf throws.
     */
    private fun <T : View> find(root: View, type: Class<T>): T =
        if (type.isInstance(root)) type.cast(root)!!
        else (0 until (root as ViewGroup).childCount).firstNotNullOf { runCatching { find(root.getChildAt(it), type) }.getOrNull() }

    /**
     * The gesture is one DOWN, then steps evenly spaced MOVEs 16 ms apart, then an UP. For
     * example, dx 400 in 8 steps moves to x0+50, x0+100, up to x0+400. after runs after each move,
     * with the step number.
     */
    private fun drag(v: View, dx: Float, dy: Float, x0: Float = 200f, y0: Float = 200f, steps: Int = 8, after: (Int) -> Unit = {}) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0))
        for (i in 1..steps) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16L, MotionEvent.ACTION_MOVE, x0 + dx * i / steps, y0 + dy * i / steps, 0))
            after(i)
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + steps * 16L + 16, MotionEvent.ACTION_UP, x0 + dx, y0 + dy, 0))
    }

    @Test
    fun showsRowsInGroupsAndSendsTheirTaps() {
        val page = WebPage()
        for (e in listOf("rowTap", "stageTap", "check", "menu", "swipe")) page.listen("NativeTaskList.$e")
        show(page)
        // The stage opens the card group and the second task closes it.
        val top = (row(page, "FRAMING").background as GradientDrawable).cornerRadii!!
        val end = (row(page, "Task two").background as GradientDrawable).cornerRadii!!
        assertTrue(top[0] > 0 && top[4] == 0f && end[0] == 0f && end[4] > 0)
        page.tap("Task one")
        page.tap("FRAMING")
        // Clicking the row's last child is what produces the single check event asserted for t1.
        row(page, "Task one").let { it.getChildAt(it.childCount - 1).performClick() }
        page.settle()
        // Each long press offers the row's actions. Submit and Photo come back as swipe events
        // carrying those actions, and Archive comes back as a menu event.
        page.tap("Task one", long = true)
        page.tap("Submit")
        page.tap("Task one", long = true)
        page.tap("Photo")
        page.tap("Task two", long = true)
        page.tap("Archive")
        // Long presses add no rowTap, so only the first plain tap is listed.
        assertEquals(listOf("t1"), page.events("NativeTaskList.rowTap").map { it.getString("id") })
        assertEquals("s1", page.events("NativeTaskList.stageTap")[0].getString("id"))
        assertEquals("t1", page.events("NativeTaskList.check")[0].getString("id"))
        assertEquals(listOf("submit", "photo"), page.events("NativeTaskList.swipe").map { it.getString("action") })
        assertEquals("t2 archive", page.events("NativeTaskList.menu")[0].let { it.getString("id") + " " + it.getString("action") })
    }

    @Test
    fun filtersSwipesRefreshFabAndHeaderMenu() {
        val page = WebPage()
        for (e in listOf("filter", "pageSwipe", "refresh", "fabTap", "headerMenu")) page.listen("NativeTaskList.$e")
        val list = show(page, JSONObject().put("fab", true).put("fabLabel", "Add task")
            .put("headerMenu", JSONArray("""[{"id":"share","title":"Share"}]""")))
        page.tap("Mine")
        // A rightward drag from x 100 moves back from Mine to All, which gives the second filter
        // event.
        drag(find(list, RecyclerView::class.java), 400f, 0f, x0 = 100f)
        page.pass(700)
        assertEquals(listOf("mine", "all"), page.events("NativeTaskList.filter").map { it.getString("id") })
        // Once swipeMode is "event", a leftward drag raises pageSwipe with dir 1 instead of a
        // filter event.
        page.call("NativeTaskList.setData", JSONObject().put("swipeMode", "event"))
        drag(find(list, RecyclerView::class.java), -400f, 0f, x0 = 600f)
        assertEquals(1, page.events("NativeTaskList.pageSwipe")[0].getInt("dir"))

        val refresh = find(list, SwipeRefreshLayout::class.java)
        // The pull is 1200 px down in 20 moves.
        drag(refresh, 0f, 1200f, steps = 20)
        page.pass(1000)
        // The spinner reports its animation's end from View.draw, which Robolectric does not run.
        val spinner = (0 until refresh.childCount).map { refresh.getChildAt(it) }.first { it !is RecyclerView }
        // onAnimationEnd is protected on View, so it is reached through reflection.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
        assertEquals(1, page.events("NativeTaskList.refresh").size)
        assertTrue(refresh.isRefreshing)
        page.call("NativeTaskList.endRefresh")
        assertFalse(refresh.isRefreshing)

        page.tap("Add")  // setData without fabLabel reset it
        assertEquals(1, page.events("NativeTaskList.fabTap").size)
        // The header menu button is the title's next sibling in the same parent.
        val menuButton = (page.view("My tasks")!!.parent as ViewGroup).getChildAt(1)
        // With one entry, this click alone yields the share event, since nothing is tapped. After
        // setData, the menu has two entries, so Sort has to be tapped.
        menuButton.performClick()
        page.call("NativeTaskList.setData", JSONObject().put("headerMenu",
            JSONArray("""[{"id":"sort","title":"Sort"},{"id":"done","title":"Show done","checked":true}]""")))
        menuButton.performClick()
        page.tap("Sort")
        assertEquals(listOf("share", "sort"), page.events("NativeTaskList.headerMenu").map { it.getString("action") })
    }

    @Test
    fun reorderEmptyHideAndSwipeCalls() {
        val page = WebPage()
        page.listen("NativeTaskList.reorder")
        // The list holds two stage rows and nothing else, so a move of one row swaps them.
        val stages = JSONArray("""[{"items":[{"id":"a","kind":"stage","title":"Alpha"},{"id":"b","kind":"stage","title":"Beta"}]}]""")
        val list = show(page, JSONObject().put("reorder", true).put("sections", stages))
        val rv = find(list, RecyclerView::class.java)
        val alpha = row(page, "ALPHA")
        // The drag handle is the row's second-to-last icon in its content row.
        val content = alpha.getChildAt(0) as ViewGroup
        val handle = content.getChildAt(content.childCount - 2)
        val loc = IntArray(2).also { handle.getLocationInWindow(it) }
        val rvLoc = IntArray(2).also { rv.getLocationInWindow(it) }
        // These are the handle's centre coordinates inside the RecyclerView. For example, a handle
        // at window (900, 300), 48 px square, over a list at (0, 100) gives x 924 and y 224.
        val x = (loc[0] - rvLoc[0] + handle.width / 2).toFloat()
        val y = (loc[1] - rvLoc[1] + handle.height / 2).toFloat()
        // The drag goes down one and a half rows, and 20 ms pass after each move. The last reorder
        // event is then expected to list b before a.
        drag(rv, 0f, alpha.height * 1.5f, x0 = x, y0 = y, after = { page.pass(20) })
        page.pass(1000)
        assertEquals(JSONArray("[\"b\",\"a\"]").toString(), page.events("NativeTaskList.reorder").last().getJSONArray("ids").toString())

        // An empty section list together with an empty text shows that text.
        page.call("NativeTaskList.setData", JSONObject().put("sections", JSONArray()).put("empty", "Nothing here"))
        assertTrue(page.view("Nothing here")!!.isShown)
        page.call("NativeTaskList.hide")
        assertEquals(0, NativeHost.overlay(page.bridge).childCount)
        // After hide removes the overlay, a new show builds a new view instead of reusing the old
        // one.
        assertNotSame(list, show(page))
        page.call("NativeTaskList.beginSwipe")
        assertEquals("no list", page.replies("NativeTaskList.beginSwipe")[0].getString("error"))
    }
}
