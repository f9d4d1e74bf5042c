/*
 * Tests the wrong book opened from the home grid: filtering by status and marking an item
 * mastered, the detail page with its original question and variants, practising a variant or the
 * original, and the link to the robot chat. openBook seeds the server with question 1001 answered
 * "A", which the detail's 我的答案 and 误区 lines reflect. Answers given in the app are read back from
 * the server to check what was recorded.
 */
package com.elvevia.app.wrongbook

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.elvevia.app.AppTestBase
import com.elvevia.stub.User
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.annotation.Config

/** The wrong book from the home grid, its detail, variants and the practice screen. */
@Config(qualifiers = "w360dp-h1800dp")
class WrongBookTest : AppTestBase() {
    private val stem = "如果向东走 5 米记作 +5 米，那么向西走 3 米记作（ ）"
    private val variant = "下列各数中，是负数的是（ ）"

    private fun shows(text: String, part: Boolean = false) = compose.onAllNodesWithText(text, part).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String, part: Boolean = false) =
        compose.waitUntil(15_000) { compose.mainClock.advanceTimeBy(100); shows(text, part) }
    private fun tap(text: String) { waitFor(text); compose.onAllNodesWithText(text)[0].performClick(); compose.mainClock.advanceTimeBy(100) }
    private fun back() { compose.onAllNodesWithContentDescription("返回")[0].performClick(); compose.mainClock.advanceTimeBy(100) }

    /** A user with question 1001 answered wrong ("A"), the wrong book open. */
    private fun openBook(): User {
        val user = signIn()
        server.wrongBook.grade(user, 1001, "A")
        launch()
        // The clock is paused right after launch, so every tap and wait from here on advances it
        // by hand.
        compose.mainClock.autoAdvance = false
        tap("首页")
        tap("错题本")
        return user
    }

    @Test fun filterListsAndMarkingMasteredMovesTheItem() {
        openBook()
        waitFor(stem)
        tap("标记掌握")
        waitFor("暂无未掌握的错题")
        tap("全部")
        waitFor(stem)
        // Under 全部 the item now shows as mastered with a streak of 0.
        waitFor("mastered · 连对 0")
        tap("未掌握")
        waitFor("暂无未掌握的错题")
        tap("已掌握")
        waitFor(stem)
        assertFalse(shows("标记掌握"))
    }

    @Test fun detailShowsQuestionAndVariantsAndAVariantAnsweredRightRaisesTheStreak() {
        val user = openBook()
        tap(stem)
        waitFor("原题")
        waitFor("B. -3 米")
        waitFor("我的答案：A")
        waitFor("误区：选了 A（+3 米），正确是 B（-3 米）")
        tap(variant)
        waitFor("练习")
        tap("C. -1")
        tap("提交")
        waitFor("答对了")
        waitFor("错题状态：active · 连对 1")
        back()
        waitFor("易错变式推荐")
        // The server holds the seeded answer to 1001 first, then the variant answered in the app,
        // 1002.
        assertEquals(listOf(1001L, 1002L), server.wrongBook.answers(user).map { it["question_id"]!!.jsonPrimitive.long })
    }

    @Test fun practisingTheQuestionAgainWrongShowsTheSolutionAndResetsTheStreak() {
        val user = openBook()
        server.wrongBook.grade(user, 1003, "B")
        tap(stem)
        tap("现练这道题")
        // 提交 stays disabled until an option is picked.
        compose.onAllNodesWithText("提交")[0].assertIsNotEnabled()
        tap("A. +3 米")
        tap("提交")
        waitFor("答错了")
        waitFor("标准答案：B")
        waitFor("1. 向东为正，则向西为负")
        waitFor("错题状态：active · 连对 0")
        // Once the answer is graded, the options are disabled, as checked on option C.
        compose.onAllNodesWithText("C. +5 米")[0].assertIsNotEnabled()
    }

    @Test fun askAiOpensTheWrongBookRobotChat() {
        openBook()
        tap("和复复聊聊 →")
        waitFor("‹ 返回")
        waitFor("怎么复习错题")
        tap("‹ 返回")
        waitFor(stem)
    }
}
