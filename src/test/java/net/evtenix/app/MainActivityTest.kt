package net.evtenix.app

import android.view.WindowManager
import net.evtenix.stubs.WebPage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun bootsWithElevenPluginsAndKeepAwakeSetsTheFlag() {
        val page = WebPage()
        val names = listOf("NativeTabs", "NativeTopBar", "NativeMenu", "NativeTaskList", "NativeDetail",
            "NativeMedia", "NativeChat", "Pdf", "NativeProjectHeader", "NativeUI", "KeepAwake")
        for (n in names) assertTrue(n, page.bridge.getPlugin(n) != null)
        fun flagged() = page.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        page.call("KeepAwake.set", JSONObject().put("on", true))
        assertTrue(flagged())
        page.call("KeepAwake.set", JSONObject().put("on", false))
        assertEquals(false, flagged())
        assertEquals(2, page.lines.count { it.optString("reply") == "KeepAwake.set" && it.getBoolean("ok") })
    }
}
