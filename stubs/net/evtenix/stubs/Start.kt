// The start: runs MainActivity under Robolectric with the page stand-in (WebPage) reading the
// file named by -Dpage, one JSON object a line, and prints one JSON line for every reply and
// event. Not a test: surefire runs it only when named (-Dtest=Start), as the README shows.
package net.evtenix.stubs

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val file = System.getProperty("page") ?: error("name the page's file with -Dpage=FILE")
        val page = WebPage { println(it) }
        for (line in File(file).readLines()) {
            if (line.isBlank()) continue
            page.run(JSONObject(line))
        }
        // Work still running on other threads (downloads, decoding) gets a moment to report.
        page.until(3000) { false }
    }
}
