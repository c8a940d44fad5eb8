package net.evtenix.app

import net.evtenix.stubs.WebPage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private fun drawable(name: String) = ctx.resources.getIdentifier(name, "drawable", ctx.packageName)

    @Test
    fun symbolsMapToDrawables() {
        assertEquals(drawable("p_star_fill"), Symbols.res(ctx, "star.fill"))
        assertEquals(drawable("p_star_fill"), Symbols.res(ctx, "star", forceFill = true))
        assertEquals(drawable("p_bell_regular"), Symbols.res(ctx, "bell.slash"))
        assertNotEquals(0, drawable("p_bell_regular"))
        for (s in listOf(null, "", "  ", "unknown", "bell.slash.circle")) assertEquals(s, 0, Symbols.res(ctx, s))
    }

    @Test
    fun listItemsAndDetailRowsParse() {
        val plain = TLItem.from(JSONObject("""{"kind":""}"""))
        assertEquals("task", plain.kind)
        assertTrue(plain.id.isNotEmpty())
        assertNotEquals(plain.id, TLItem.from(JSONObject()).id)
        assertEquals(-1, plain.percent)
        assertNull(plain.tint)
        val full = TLItem.from(JSONObject("""{"id":"a","percent":40,"color":"#FF0000","thumbs":["u"],"menu":[{"id":"m","title":"M","destructive":true}]}"""))
        assertEquals(listOf(40, 0xFFFF0000.toInt()), listOf(full.percent, full.tint))
        assertEquals(Triple("m", "M", true), full.menu.single())

        assertEquals("normal", DRow(JSONObject("""{"style":""}""")).style)
        assertEquals("normal", DRow(JSONObject()).style)
        assertEquals(DRow(JSONObject("""{"id":"x","title":"T"}""")), DRow(JSONObject("""{"id":"x","title":"T"}""")))
        assertNotEquals(DRow(JSONObject("""{"id":"x","title":"T"}""")), DRow(JSONObject("""{"id":"x","title":"U"}""")))
    }

    @Test
    fun coloursScaleAndVideos() {
        for (s in listOf(null, "", "nope")) assertNull(Pal.parse(s))
        assertEquals(0xFF00FF00.toInt(), Pal.parse("#00FF00"))
        TextScale.apply(0.5f)
        assertEquals(0.8f, TextScale.scale)
        TextScale.apply(1f)
        assertTrue(isVideo("https://x/a.MP4?s=1"))
        assertFalse(isVideo("https://x/a.jpg"))
        assertFalse(isVideo("https://x/mp4"))
    }

    @Test
    fun mediaViewerClampsItsStartIndex() {
        val page = WebPage()
        val urls = JSONArray(listOf("x:1", "x:2", "x:3"))
        page.call("NativeMedia.open", JSONObject().put("urls", urls).put("index", 5))
        assertTrue(page.view("3 / 3")!!.isShown)
        page.back()
        page.call("NativeMedia.open", JSONObject().put("urls", urls).put("index", -2))
        assertTrue(page.view("1 / 3")!!.isShown)
    }
}
