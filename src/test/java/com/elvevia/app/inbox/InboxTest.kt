/*
 * Tests the message center opened from the home card: unread counts per category, opening a
 * message, marking one or all read, and reloading after a failed load. Messages are posted
 * straight to the server before the app loads, and read state is checked back through InboxApi
 * with the session's token. openInbox turns off the automatic Compose clock, so each waitFor poll
 * advances that clock and the Robolectric main looper.
 */
package com.elvevia.app.inbox

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.elvevia.app.AppTestBase
import com.elvevia.app.session.AppSession
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The inbox opened from the home card: categories with unread counts, open, mark read, mark all, reload. */
@Config(qualifiers = "w360dp-h1800dp")
class InboxTest : AppTestBase() {
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /** The looper's clock moves a frame too, or a layout that waits for the next frame never comes. */
    private fun waitFor(cond: () -> Boolean) = compose.waitUntil(15_000) {
        compose.mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        runCatching(cond).getOrDefault(false)
    }
    private fun click(text: String) { compose.onNodeWithText(text).performClick(); compose.mainClock.advanceTimeBy(100) }
    /**
     * A chip matches when one node holds both the label and the count, for example 全部 with 4.
     */
    private fun chip(label: String, count: Int) = compose.onAllNodes(hasText(label) and hasText("$count")).fetchSemanticsNodes().isNotEmpty()
    /**
     * Up to 100 recent messages, enough to cover the 61 in the batch test.
     */
    private fun serverMessages() = InboxApi().recent(AppSession(context).accessToken!!, 100)

    /** Home tab, then the Inbox card (the robot on the home screen never idles: the clock is driven by hand). */
    private fun openInbox() {
        compose.mainClock.autoAdvance = false
        launch()
        waitFor { shows("首页") }
        click("首页")
        waitFor { shows("内容就绪、学习提醒都在这里") }
        click("内容就绪、学习提醒都在这里")
        waitFor { shows("消息中心") }
    }

    @Test fun listsByCategoryOpensAndMarksRead() {
        val user = signIn() // the first login posts the welcome (系统)
        server.inbox.post(user, "lesson_unlocked", "新课已解锁", "「正数和负数」已解锁，继续学习吧")
        server.inbox.post(user, "questions_ready", "练习题已就绪", "你请求的题目已经出好了")
        server.inbox.post(user, "order", "订单待支付", "订单已创建，等待支付。")
        openInbox()
        // Four unread: the welcome plus the three posted here.
        waitFor { shows("4 条未读") }
        // The four unread split 2, 1 and 1 across 系统, 学习 and 题库.
        assertTrue(chip("全部", 4) && chip("系统", 2) && chip("学习", 1) && chip("题库", 1))

        click("题库")
        // Filtering to 题库 hides the lesson message.
        waitFor { !shows("新课已解锁") }
        click("练习题已就绪")
        waitFor { shows("你请求的题目已经出好了") && shows("去练习") }
        // Opening the message marks it read on the server.
        waitFor { serverMessages().single { it.title == "练习题已就绪" }.read }
        click("‹ 返回")
        waitFor { shows("练习题已就绪") }
        click("全部")
        // One fewer unread after the message was opened.
        waitFor { shows("3 条未读") }
        click("订单待支付") // the order list opens with the session's token
        click("查看订单")
        waitFor { shows("暂无订单") }
        // No node on screen shows text containing "Authorization".
        assertTrue(compose.onAllNodesWithText("Authorization", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test fun markAllReadClearsEveryBadge() {
        val user = signIn()
        server.inbox.post(user, "lesson_unlocked", "新课已解锁", "继续学习吧")
        openInbox()
        // Two unread: the welcome and the lesson message.
        waitFor { shows("2 条未读") }
        click("全部已读")
        waitFor { shows("没有未读通知") && !shows("全部已读") }
        assertTrue(serverMessages().all { it.read })
        // No node with the exact text 1 or 2 remains, so every count badge is gone.
        assertTrue(compose.onAllNodes(hasText("1").or(hasText("2"))).fetchSemanticsNodes().isEmpty())
    }

    @Test fun markReadSendsEveryIdPastFiftyPerRequest() {
        val user = signIn()
        // 60 posted plus the welcome makes 61, more than 50.
        repeat(60) { server.inbox.post(user, "activity", "活动 $it", "") }
        val ids = serverMessages().map { it.id }
        assertEquals(61, ids.size)
        // All 61 ids are passed at once; every message being read afterwards shows ids past the
        // first 50 were sent as well.
        runBlocking { markReadRequest(InboxApi(), AppSession(context).accessToken!!, ids) }
        assertTrue(serverMessages().all { it.read })
    }

    @Test fun failedLoadShowsReloadWhichLoadsAgain() {
        signIn()
        val port = System.getProperty("elvevia.api.base").substringAfterLast(':').toInt()
        compose.mainClock.autoAdvance = false
        launch()
        waitFor { shows("首页") }
        click("首页")
        waitFor { shows("内容就绪、学习提醒都在这里") }
        // The server stops only after home has loaded, so only the inbox load fails.
        server.stop()
        try {
            click("内容就绪、学习提醒都在这里")
            waitFor { shows("重新加载") && shows("暂无通知") }
        } finally {
            server.start(port)
        }
        // After the restart, reload shows the welcome message with one unread.
        click("重新加载")
        waitFor { shows("欢迎加入知途") && shows("1 条未读") }
    }
}
