/*
 * Tests the 首页 tab's card layout against the test server: the server's layout, a fallback when the
 * server is down, editing with hide, show and move followed by save, restoring the default, and a
 * conflict on a stale revision. openHome turns off the automatic Compose clock, so each waitFor
 * poll advances both that clock and the Robolectric main looper. serverGrid reads the saved grid
 * back through HomeLayoutApi with the session's token, so the tests can check what the UI stored
 * and not just what it shows.
 */
package com.elvevia.app.home

import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.elvevia.app.AppTestBase
import com.elvevia.app.session.AppSession
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The home tab's server layout, fallback, edit / save / restore and the 409 on a stale revision. */
@Config(qualifiers = "w360dp-h1800dp")
class HomeTest : AppTestBase() {
    /**
     * Text on the c_qa card; its absence shows that card is hidden or that the layout is not the
     * server's.
     */
    private val quickQa = "先给思路，再一步步提示"
    /**
     * Text on the c_wrong card.
     */
    private val wrongBookCard = "复习错题，练同类变式题"

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /** The looper's clock moves a frame too, or a layout that waits for the next frame never comes. */
    private fun waitFor(cond: () -> Boolean) = compose.waitUntil(15_000) {
        compose.mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        // A lookup that throws counts as not yet true.
        runCatching(cond).getOrDefault(false)
    }
    /**
     * There is no wait before the click: the text must already be on screen as exactly one node.
     */
    private fun click(text: String) { compose.onNodeWithText(text).performClick(); compose.mainClock.advanceTimeBy(100) }
    private fun token() = AppSession(context).accessToken!!
    /**
     * Card ids in grid order, as the server currently stores them.
     */
    private fun serverGrid() = HomeLayoutApi().fetchHome(token()).layout.slots.grid.map { it.id }

    /** Opens the 首页 tab; the robot on the companion card never idles, so the clock is driven by hand. */
    private fun openHome() {
        compose.mainClock.autoAdvance = false
        launch()
        waitFor { shows("首页") }
        click("首页")
    }

    @Test fun serverLayoutShowsItsCards() {
        signIn()
        openHome()
        waitFor { shows(quickQa) }
        listOf("拍照识题", "今日学习", wrongBookCard, "内容就绪、学习提醒都在这里").forEach { assertEquals(it, true, shows(it)) }
        assertFalse(shows("首页配置暂不可用"))
    }

    @Test fun smallCardTakesOneColumn() {
        signIn()
        // Revision 1 with c_qa set to size S, before the app loads its layout.
        HomeLayoutApi().putOverrides(1, emptyList(), emptyList(), mapOf("c_qa" to "S"), token())
        openHome()
        waitFor { shows(quickQa) && shows(wrongBookCard) }
        val width = { text: String -> compose.onNodeWithText(text).fetchSemanticsNode().size.width }
        // Equal widths show the small c_qa card takes the same column width as the c_wrong card.
        assertEquals(width(wrongBookCard), width(quickQa))
    }

    @Test fun failedLoadShowsFallbackThatCannotBeSaved() {
        signIn()
        // The port comes from the API base property, so the server can be restarted at the same
        // address.
        val port = System.getProperty("elvevia.api.base").substringAfterLast(':').toInt()
        server.stop()
        try {
            openHome()
            waitFor { shows("首页配置暂不可用") }
            assertEquals(true, shows("今日学习") && shows("内容就绪、学习提醒都在这里"))
            // No c_qa text shows that this is the fallback, not the server layout.
            assertFalse(shows(quickQa))
            click("编辑")
            click("保存")
            waitFor { shows("离线默认布局不能保存") }
        } finally {
            // Restarted in finally, so later tests have a server even when an assertion fails.
            server.start(port)
        }
    }

    @Test fun hideShowMoveSaveThenRestoreDefault() {
        signIn()
        openHome()
        waitFor { shows(quickQa) }
        // The default order the server starts with.
        assertEquals(listOf("c_tools", "c_today", "c_qa", "c_wrong", "c_inbox"), serverGrid())
        click("编辑")
        val hide = { i: Int -> compose.onAllNodesWithContentDescription("隐藏")[i].performClick(); compose.mainClock.advanceTimeBy(100) }
        // Once c_qa is hidden, the list shifts up and index 2 becomes c_wrong.
        hide(2) // c_qa
        hide(2) // c_wrong
        waitFor { shows("已隐藏的卡片") }
        // The hidden list holds c_qa then c_wrong, so index 1 brings back c_wrong.
        compose.onAllNodesWithContentDescription("显示")[1].performClick() // c_wrong back, at the end
        compose.mainClock.advanceTimeBy(100)
        compose.onAllNodesWithContentDescription("上移")[1].performClick() // c_today above c_tools
        click("保存")
        waitFor { shows("编辑") && !shows(quickQa) }
        // c_qa stays hidden, c_today now comes first, and c_wrong is last.
        assertEquals(listOf("c_today", "c_tools", "c_inbox", "c_wrong"), serverGrid())

        click("编辑")
        click("恢复默认")
        waitFor { shows("编辑") && shows(quickQa) }
        // Restoring writes the default order back to the server.
        assertEquals(listOf("c_tools", "c_today", "c_qa", "c_wrong", "c_inbox"), serverGrid())
    }

    @Test fun staleRevisionGives409AndReloads() {
        signIn()
        openHome()
        waitFor { shows(wrongBookCard) }
        // Another device saves first: revision 1 becomes 2.
        val other = HomeLayoutApi()
        // The other device hides c_wrong using revision 1, which the server accepts.
        other.putOverrides(1, listOf("c_tools", "c_today", "c_qa", "c_inbox"), listOf("c_wrong"), emptyMap(), token())
        val e = assertThrows(HomeLayoutApiException::class.java) {
            // The same stale revision is now rejected.
            other.putOverrides(1, emptyList(), emptyList(), emptyMap(), token())
        }
        assertEquals(409, e.httpCode)
        assertEquals("布局已在其他设备修改，已为你重新加载", e.message)

        click("编辑")
        // The app still holds revision 1, so its save gets the conflict and reloads the other
        // device's layout, which no longer has c_wrong.
        click("保存")
        waitFor { shows("编辑") && !shows(wrongBookCard) }
        assertEquals(listOf("c_tools", "c_today", "c_qa", "c_inbox"), serverGrid())
    }
}
