/*
 * Drives the settings list of the 我的 tab against the test server. The tests cover four things:
 * toggling dark mode and checking both the local session flag and the server's stored pref,
 * rolling the toggle back when the server is down, opening the terms row in the in-app viewer, and
 * the two-step logout. Each test signs in, opens the tab and scrolls to its row through the
 * MineTestBase helpers, which step the paused Compose clock by hand.
 */
package com.elvevia.app.mine

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import com.elvevia.app.BuildConfig
import com.elvevia.app.session.AppSession
import com.elvevia.app.settings.SettingsApi
import com.elvevia.app.ui.LegalViewer
import com.elvevia.app.ui.theme.Brand
import java.net.URI
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The 我的 tab's server-driven settings page. */
class MineSettingsTest : MineTestBase() {
    /** The switch on the same line as [title]. */
    private fun switchBeside(title: String): SemanticsNodeInteraction {
        // The title text and its switch are separate nodes, so the switch is found by position: it
        // is the toggleable node whose vertical centre lies closest to the title's. For example, a
        // title centred at y=500 picks a switch at 498 over one at 560.
        val y = compose.onAllNodesWithText(title).onFirst().fetchSemanticsNode().boundsInRoot.center.y
        val id = compose.onAllNodes(isToggleable()).fetchSemanticsNodes().minBy { abs(it.boundsInRoot.center.y - y) }.id
        // Matching on the semantics id makes later assertions and clicks find that exact node
        // again.
        return compose.onNode(SemanticsMatcher("switch of $title") { it.id == id })
    }

    @Test fun darkModeToggleSyncsAndTurnsTheThemeDark() {
        signIn()
        openMine()
        scrollTo("深色模式")
        waitText(BuildConfig.VERSION_NAME)
        switchBeside("深色模式").assertIsOff().performClick()
        waitUntil { AppSession(context).darkMode }
        switchBeside("深色模式").assertIsOn()
        val token = AppSession(context).accessToken // the theme turns before the sync lands
        // waitUntil above returns as soon as the local flag flips, so the server page is polled
        // separately until pref.dark_mode reads true.
        waitUntil { runBlocking { SettingsApi().fetchPage("settings_root", token) }.prefs["pref.dark_mode"] == JsonPrimitive(true) }
    }

    @Test fun failedSyncRollsTheToggleBackWithTheMessage() {
        signIn()
        openMine()
        scrollTo("深色模式")
        // Stopping the server makes the sync request fail. The finally block restarts it on the
        // port taken from API_BASE_URL even if the waits time out.
        server.stop()
        try {
            switchBeside("深色模式").performClick()
            compose.onAllNodes(hasScrollAction()).onFirst().performScrollToIndex(0)
            waitText("同步失败", substring = true)
            waitUntil { !AppSession(context).darkMode } // rolled back after the message is set
        } finally {
            server.start(URI(BuildConfig.API_BASE_URL).port)
        }
        // The list was scrolled to index 0 above, so the row has to be found again before its
        // switch is checked.
        scrollTo("深色模式")
        switchBeside("深色模式").assertIsOff()
    }

    @Test fun legalRowOpensInTheAppViewer() {
        signIn()
        openMine()
        scrollTo("用户协议")
        click("用户协议")
        assertEquals(Brand.TERMS_URL, LegalViewer.page?.url)
        // LegalViewer is an object that keeps the open page, so it is closed once the URL has been
        // checked.
        LegalViewer.close()
    }

    @Test fun logoutAsksFirstThenReturnsToTheGuestHome() {
        signIn()
        openMine()
        scrollTo("退出登录")
        click("退出登录")
        // Cancelling must leave the session signed in; only the second tap goes on to the
        // confirmation text.
        click("取消")
        assertTrue(AppSession(context).isLoggedIn)
        click("退出登录")
        waitText("确认退出登录吗？")
        click("确认退出")
        waitText("一个 AI 伙伴，陪你学遍所有")
        assertFalse(AppSession(context).isLoggedIn)
    }
}
