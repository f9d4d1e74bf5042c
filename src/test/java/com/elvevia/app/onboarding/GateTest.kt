/*
 * Tests the start-up path: the onboarding steps and the learning-profile prompt, skipping them,
 * the rest screen shown to a minor past the daily limit, and the tab layout on compact and wide
 * windows. Usage is reported straight to the test server over HTTP in the heartbeat shape. The
 * server's clock is pinned per test and reset to Shanghai time after each one. Most tests pause
 * Compose's clock, and waitFor then advances it 100 ms per poll.
 */
package com.elvevia.app.onboarding

import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.elvevia.app.AppTestBase
import com.elvevia.app.session.AppSession
import com.elvevia.stub.AuthArea
import java.time.LocalDate
import java.time.ZonedDateTime
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Onboarding, the learning-profile prompt, the youth-mode guard and the main tabs. */
@Config(qualifiers = "w360dp-h1800dp")
class GateTest : AppTestBase() {
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(cond: () -> Boolean) =
        compose.waitUntil(15_000) { compose.mainClock.advanceTimeBy(100); runCatching(cond).getOrDefault(false) }
    private fun click(text: String) { compose.onNodeWithText(text).performClick(); compose.mainClock.advanceTimeBy(100) }
    /**
     * Matching only selectable nodes targets the tab itself rather than other text with the same
     * label.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and isSelectable())
    private fun top(label: String) = tab(label).fetchSemanticsNode().boundsInRoot.top

    /**
     * noon() and the 23:00 test replace the server clock, so it is put back after every test.
     */
    @After fun realClock() { server.gate.clock = { ZonedDateTime.now(AuthArea.SHANGHAI) } }

    private fun noon() { server.gate.clock = { LocalDate.now(AuthArea.SHANGHAI).atTime(12, 0).atZone(AuthArea.SHANGHAI) } }

    /** Reports [minutes] of use the way the app's heartbeats do (at most 180 s each). */
    private fun use(minutes: Int) {
        val token = AppSession(context).accessToken!!
        // Integer division: 60 minutes sends 20 heartbeats of 180 s, exactly 3600 s. A count not
        // divisible by 3 drops the remainder, so 10 gives 3 calls, or 9 minutes.
        repeat(minutes / 3) {
            OkHttpClient().newCall(
                Request.Builder().url(System.getProperty("elvevia.api.base") + "/api/v1/me/usage/heartbeat")
                    .header("Authorization", "Bearer $token")
                    .post("""{"delta_seconds":180}""".toRequestBody("application/json".toMediaType())).build(),
            ).execute().close()
        }
    }

    @Test fun onboardingStepsThenProfilePromptThenTabs() {
        val user = signIn(ready = false)
        launch()
        waitFor { shows("你的学习目标") }
        click("考前冲刺")
        click("下一步")
        waitFor { shows("给自己打打分") }
        click("下一步")
        waitFor { shows("定个学习约定") }
        click("完成")
        waitFor { shows("完善学习画像") }
        // The first step's stored answers show the choice 考前冲刺 saved as persona exam.
        assertEquals("exam", server.gate.answers[user.id]!!["goal"]!!["persona"]!!.jsonPrimitive.content)
        compose.onNodeWithText("8 年级").performScrollTo().performClick()
        compose.mainClock.autoAdvance = false
        click("保存")
        waitFor { shows("发现") && !shows("完善学习画像") }
        val saved = LearningProfileApi().get(AppSession(context).accessToken!!)
        assertTrue(saved.filled)
        assertEquals(8, saved.grade)
        assertEquals("junior", saved.stage)
    }

    @Test fun skipAllGoesStraightToTheTabs() {
        signIn(ready = false)
        launch()
        waitFor { shows("跳过全部") }
        compose.mainClock.autoAdvance = false
        click("跳过全部")
        waitFor { shows("发现") }
        // Gives the profile prompt 2 s of clock time to appear before checking that it stays
        // hidden.
        compose.mainClock.advanceTimeBy(2_000)
        assertFalse(shows("完善学习画像"))
        assertTrue(OnboardingApi().overview(AppSession(context).accessToken!!).steps.all { it.status == "skipped" })
    }

    @Test fun minorPastTheDailyLimitIsBlockedAndCannotTapATab() {
        noon()
        signIn(birthYear = LocalDate.now().year - 10)
        // A ten-year-old at noon with 60 minutes used is at the limit quoted in the message below.
        use(60)
        compose.mainClock.autoAdvance = false
        launch()
        waitFor { shows("该休息了") }
        assertTrue(shows("今天的 60 分钟学习时长已用完，明天再来吧。"))
        // The tap on 首页 must be ignored, so 学习 stays the selected tab.
        tab("首页").performClick()
        compose.mainClock.advanceTimeBy(500)
        tab("学习").assertIsSelected()
        tab("首页").assertIsNotSelected()
    }

    @Test fun adultIsNeverBlocked() {
        // At 23:00 and after 300 minutes of use, an adult still gets no rest screen.
        server.gate.clock = { LocalDate.now(AuthArea.SHANGHAI).atTime(23, 0).atZone(AuthArea.SHANGHAI) }
        signIn(birthYear = 1990)
        use(300)
        compose.mainClock.autoAdvance = false
        launch()
        waitFor { shows("发现") }
        compose.mainClock.advanceTimeBy(6_000)
        assertFalse(shows("该休息了"))
        tab("发现").performClick()
        compose.mainClock.advanceTimeBy(500)
        tab("发现").assertIsSelected()
        assertEquals(top("首页"), top("我的")) // bottom bar on a compact window
    }

    /**
     * Overrides the class qualifiers with a wide window for this test only.
     */
    @Config(qualifiers = "w900dp-h600dp")
    @Test fun wideWindowUsesTheRail() {
        signIn()
        compose.mainClock.autoAdvance = false
        launch()
        waitFor { shows("我的") }
        tab("问答").performClick()
        compose.mainClock.advanceTimeBy(500)
        tab("问答").assertIsSelected()
        assertTrue(top("首页") < top("我的")) // side rail on a wide window
    }
}
