/*
 * Covers the privacy screens of the 我的 tab: the declared birth year and month, forgetting
 * remembered items one at a time and then all at once, and the daily study limit. Minors may lower
 * the limit but not raise it, and adults have none. Memories and limits are seeded and read back
 * directly on the test server's mine area.
 */
package com.elvevia.app.mine

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.elvevia.stub.User
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** Birth info, memories and study limits. */
class PrivacyTest : MineTestBase() {
    @Test fun birthInfoShowsTheDeclaredMonth() {
        signIn(birthYear = 1995, birthMonth = 3)
        openMine()
        scrollTo("出生信息")
        click("出生信息")
        waitText("1995")
        waitText("3")
    }

    @Test fun memoriesForgetOneThenAll() {
        val user = signIn()
        server.mine.rememberFromChat(user, "请记住：我喜欢几何题")
        server.mine.rememberFromChat(user, "记住 周末多练英语听力")
        openMine()
        scrollTo("记住的事")
        click("记住的事")
        waitText("我喜欢几何题")
        waitText("周末多练英语听力")
        click("忘记")
        waitUntil { !has("我喜欢几何题") }
        click("全部忘记")
        waitText("确定全部忘记吗？", substring = true)
        // Two nodes now carry 全部忘记; the second one is tapped to confirm.
        compose.onAllNodesWithText("全部忘记")[1].performClick()
        waitText("暂无记忆。AI 不能自己写")
    }

    @Test fun studyLimitsLowerTheDailyMinutesButNeverRaiseThem() {
        val user = signIn(birthYear = LocalDate.now().year - 12)
        val clock = server.gate.clock
        server.gate.clock = { clock().withHour(12) } // a minor outside the night rest
        // The original clock is restored in finally, so the pinned hour does not reach later tests
        // even when an assertion fails.
        try { lowerThenTryToRaise(user) } finally { server.gate.clock = clock }
    }

    private fun lowerThenTryToRaise(user: User) {
        openMine()
        click("学习时长")
        waitText("60 分钟")
        // One tap takes 60 to 50, as the server check below shows, so a step is 10 minutes.
        click("−")
        click("保存")
        waitText("已保存", substring = true)
        assertEquals(50, server.mine.dailyLimitMinutes(user))
        // Two taps show 60 on screen, but the save is refused, the display falls back to 50 and
        // the server value is unchanged.
        click("+")
        click("+")
        waitText("60 分钟")
        click("保存")
        waitText("每日时长只能调低，不能调高。")
        waitText("50 分钟")
        assertFalse(has("已保存", substring = true))
        assertEquals(50, server.mine.dailyLimitMinutes(user))
    }

    @Test fun adultsHaveNoStudyLimits() {
        val user = signIn(birthYear = 1990)
        openMine()
        click("学习时长")
        waitText("成年用户不限制学习时长。注意劳逸结合。")
        assertNull(server.mine.dailyLimitMinutes(user))
    }
}
