/*
 * Drives the 问答 chat screen end to end against the test server: each test signs in and opens the
 * chat with openChat, types a question with ask, then polls the screen until the expected streamed
 * text appears. openChat switches the Compose clock to manual, so every wait goes through waitFor,
 * which keeps calling step until a condition holds or about 15 seconds of wall time pass.
 * plainRobot runs before each test and resets RobotStore and the server's companion settings.
 * Tests that need English, auto-read or another server voice override those settings after the
 * reset.
 */
package com.elvevia.app.companion

import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.elvevia.app.AppTestBase
import com.elvevia.app.robot.RobotStore
import com.elvevia.app.session.Http
import com.elvevia.stub.User
import java.time.Duration
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/** The 问答 tab: streamed chat, read aloud, buddy and robot settings (on a phone-sized screen). */
@Config(qualifiers = "w411dp-h891dp")
class CompanionTest : AppTestBase() {
    /**
     * True when any node's text matches; with part set, a substring is enough, which is how partly
     * streamed replies are matched.
     */
    private fun shows(text: String, part: Boolean = false) = compose.onAllNodesWithText(text, part).fetchSemanticsNodes().isNotEmpty()
    /** The robot never idles: drive the clock by hand until [cond] holds. */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // A lookup that throws, such as fetching a node that is not there yet, counts as false, so
        // polling continues instead of failing the test.
        while (!runCatching(cond).getOrDefault(false)) {
            // The deadline is measured in wall time, not on the test clock, so a condition that
            // never holds fails with "timed out" after about 15 seconds.
            assertTrue("timed out", System.currentTimeMillis() < end)
            step()
            // The real sleep between steps gives threads outside the main looper wall time to make
            // progress.
            Thread.sleep(10)
        }
    }
    /** Runs the speech player's Dispatchers.Main work; a dialog's window lays out only as the looper's clock moves. */
    private fun step() {
        compose.mainClock.advanceTimeBy(50)
        // Each step moves the Compose clock by 50 ms and the main looper by 16 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }
    /** A few frames without lookups, which would stall a dialog's pending layout. */
    private fun settle() = repeat(6) { step() }
    private fun click(text: String) {
        waitFor { shows(text) }
        // onLast picks the newest match when a label repeats, for example the 查看并确认 button that
        // appears on each card reply.
        compose.onAllNodesWithText(text).onLast().performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }
    /**
     * The menu button is found by its description from RobotStore.strings, so the lookup follows
     * the active language.
     */
    private fun menu(item: String) { compose.onNodeWithContentDescription(RobotStore.strings.more).performClick(); waitFor { shows(item) }; click(item) }
    /**
     * The input is the single node with a set-text action; a second editable field on screen would
     * make onNode fail.
     */
    private fun ask(text: String) { compose.onNode(hasSetTextAction()).performTextInput(text); click("发送") }

    /**
     * Returns the signed-in user so tests can check that user's state on the server.
     */
    private fun openChat(): User {
        val user = signIn()
        launch()
        // From here on, time moves only when a wait drives it through step.
        compose.mainClock.autoAdvance = false
        waitFor { shows("问答") }
        click("问答")
        // The greeting is matched by substring, and it marks the chat as ready for input.
        waitFor { shows("你好，我是 AI 学习伙伴", true) }
        return user
    }

    @Before fun plainRobot() {
        RobotStore.init(ApplicationProvider.getApplicationContext()) // else MainActivity's init reloads auto-read (default on) over the update below
        // Chinese, no chosen voice, automatic model choice and auto-read off; tests that need
        // otherwise change this after the reset.
        RobotStore.update(language = "zh-CN", voice = null, modelPref = "auto", autoSpeak = false)
        RobotStore.resetActiveLanguage()
        // A test that needs the server to have no voice swaps this for a command name that does
        // not exist.
        server.companion.ttsCommand = "espeak-ng"
        // The stop tests raise this pause so a click lands while the reply is still streaming.
        server.companion.eventPauseMillis = 120
    }

    @Test fun questionStreamsHintLevelsWithCitations() {
        openChat()
        ask("如果向东走 5 米记作 +5 米，那么向西走 3 米记作什么")
        // The level label, the hint text and the citation row must all be on screen at the same
        // poll.
        waitFor { shows("提示 1/3 · 思路提示") && shows("先想一想：向东为正，则向西为负") && shows("[1] 正数和负数 · 有理数 · m7-1-1") }
        assertTrue(shows("参考资料"))
        click("再给一点提示（关键步骤）")
        waitFor { shows("提示 2/3 · 关键步骤") }
        click("看完整解析")
        // The stop button going away marks the end of the stream, so the full answer must be
        // complete, not just started.
        waitFor { shows("提示 3/3 · 完整解析") && shows("答案是 B", true) && !shows("停止回复") }
        // The list follows the reply as it grows (a scroll after each change is laid out): the row's end, its citation, comes above the input field.
        waitFor {
            // The bottom of the last citation row (y plus height) must be at or above the top of
            // the input field.
            val end = compose.onAllNodesWithText("用正数和负数表示具有相反意义的量。").onLast().fetchSemanticsNode()
            end.positionInRoot.y + end.size.height <= compose.onNode(hasSetTextAction()).fetchSemanticsNode().positionInRoot.y
        }
    }

    @Test fun stopReplyKeepsThePartWithTheStoppedMark() {
        openChat()
        // With 500 ms between pieces, the first fragment shows and the stop click lands well
        // before the later sentence.
        server.companion.eventPauseMillis = 500
        ask("数轴是什么")
        waitFor { shows("「数轴」", true) }
        click("停止回复")
        waitFor { shows("（已停止）", true) && shows("发送") }
        // Checked once the stopped mark shows, so pieces still on the way were dropped rather than
        // added after the mark.
        assertFalse(shows("直线叫数轴", true))
    }

    @Test fun stoppedReplyReleasesItsConnectionAtOnce() {
        openChat()
        // A 20 second pause is longer than the 15 second wait, so the pool can only become fully
        // idle if the client closes the stream itself.
        server.companion.eventPauseMillis = 20_000
        ask("数轴是什么")
        waitFor { shows("「数轴」", true) }
        click("停止回复")
        // The stream's connection is closed now, not when the server sends its next piece.
        waitFor { Http.client.connectionPool.let { it.connectionCount() == it.idleConnectionCount() } }
    }

    @Test fun crisisMessageShowsHotlinesThatOpenTheDialer() {
        openChat()
        ask("我觉得活着没意思")
        waitFor { shows("我很在意你") }
        // Robolectric records the started intent instead of opening a dialer, and the assertions
        // read that intent back.
        click("12356")
        scenario!!.onActivity {
            val intent = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_DIAL, intent.action)
            assertEquals("tel:12356", intent.dataString)
        }
    }

    @Test fun confirmedChapterPathIsCreatedAndAPurchaseIsNot() {
        val user = openChat()
        ask("我想学有理数这一章")
        waitFor { shows("为你创建章节 m7-1 的学习路径") }
        click("查看并确认")
        click("确认")
        waitFor { shows("已创建学习路径「有理数」，到「学习」Tab 开始吧。") }
        // Kept so the test can show later that confirming the purchase card leaves the user's path
        // unchanged.
        val pathId = server.learning.currentPath(user)!!["path_id"]
        assertEquals("有理数", server.learning.currentPath(user)!!["goal"]!!.jsonPrimitive.content)
        click("查看并确认") // a confirmed card is not acted on again
        click("确认")
        // This second card asks for a purchase; confirming it only shows a notice and must not
        // change the path.
        ask("我想购买学习会员（月）")
        waitFor { shows("查看商品 l3_month 的购买确认") }
        click("查看并确认")
        click("确认")
        waitFor { shows("请到「我的 → 会员」完成购买，伙伴不会替你付款。") }
        assertEquals(pathId, server.learning.currentPath(user)!!["path_id"])
        // The 学习 tab then shows the first lesson of the path that was created.
        click("学习")
        waitFor { shows("正数和负数") }
    }

    @Test fun englishQuestionSwitchesTheLanguageUntilTheChatIsCleared() {
        openChat()
        ask("Are you a real person?")
        // The language notice and the English answer appear together.
        waitFor { shows("Switched to EN to match your question") && shows("I'm an AI study buddy, not a real person", true) }
        menu("Clear")
        // Clearing brings back the Chinese greeting and removes the notice, so the switch lasted
        // only for that chat.
        waitFor { shows("你好，我是 AI 学习伙伴", true) && !shows("Switched to EN to match your question") }
        assertFalse(shows("Are you a real person?"))
    }

    @Test fun chatPastTheQuotaShowsTheRefusal() {
        val user = openChat()
        // consume is called until it returns false, which uses up the user's companion quota
        // before the question is asked.
        while (server.mine.consume(user, "companion")) Unit
        ask("数轴是什么")
        waitFor { shows("今日伙伴对话次数已用完，可在「我的 → 会员」升级") }
    }

    @Test fun readAloudUsesTheServerVoice() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // Each media source reports a 3000 ms duration and no preparation delay, so a player can
        // reach the started state.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        // Collects every player the app creates, so the test can see whether one has started.
        ShadowMediaPlayer.setCreateListener { _, p -> players += p }
        openChat()
        ask("数轴是什么")
        waitFor { shows("直线叫数轴", true) }
        click("朗读")
        waitFor { players.any { it.state == ShadowMediaPlayer.State.STARTED } }
        assertTrue(shows("停止朗读"))
        // Null either when no TextToSpeech instance exists or when it spoke nothing, so the device
        // voice was not used.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).lastSpokenText })
    }

    @Test fun autoReadUsesTheDeviceVoiceWhenTheServerHasNone() {
        server.companion.ttsCommand = "no-such-voice"
        // Set after plainRobot's reset, so auto-read is on for this test only.
        RobotStore.update(autoSpeak = true)
        openChat()
        // Robolectric's engine never reports init on its own; the device would.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        ask("数轴是什么")
        // orEmpty turns "nothing spoken yet" into a non-match instead of a null error while
        // polling.
        waitFor { shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText.orEmpty().contains("直线叫数轴") }
    }

    @Test fun buddyAndRobotSettingsAreSaved() {
        openChat()
        menu("伙伴设置")
        click("督学伙伴")
        // Limited to the field inside the dialog, because the chat input also has a set-text
        // action.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("小星")
        settle()
        click("保存")
        // The toast text is compared exactly.
        waitFor { ShadowToast.getTextOfLatestToast() == "已保存。新的语气从下一句开始生效，伙伴仍会说明自己是 AI。" }
        waitFor { shows("在线 · 督学伙伴") && shows("小星") }
        menu("机器人设置")
        // The robot settings first show which model kinds are available.
        waitFor { shows("本地模型：未配置 · 云端模型：可用。首选不可用时自动改用另一类。") }
        click("云端优先")
        click("English")
        waitFor { shows("Hi, I'm your AI study buddy", true) }
        // After English is chosen the greeting re-renders in English, and the cloud-first choice
        // is stored in RobotStore.
        assertEquals("cloud", RobotStore.modelPref)
    }
}
