/*
 * Exercises the tools reached from the 首页 tab: search into the chat, question bank practice,
 * asking the buddy for questions, photo recognition, the study plan and report, and video
 * generation. The Compose clock is manual: waitFor advances it 100 ms per poll until the text
 * shows, and tap waits, clicks the first match and advances once more. Server state such as
 * wrong-book answers or a created path is set up or checked directly through the server object or
 * LearningApi.
 */
package com.elvevia.app.home

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.elvevia.app.AppTestBase
import com.elvevia.app.BuildConfig
import com.elvevia.app.learning.LearningApi
import com.elvevia.app.session.AppSession
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The home tools, opened from the 首页 tab's tool dock (a tall window keeps every card composed). */
@Config(qualifiers = "w360dp-h1800dp")
class HomeToolsTest : AppTestBase() {
    private fun shows(text: String, substring: Boolean) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** The home card shows a robot that never idles: the clock is driven by hand. */
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil("\"$text\" shows", 15_000) { compose.mainClock.advanceTimeBy(100); shows(text, substring) }

    private fun tap(text: String) {
        waitFor(text)
        // onFirst when a label appears more than once, for example 开始挑题, which is tapped again
        // after the buddy's note.
        compose.onAllNodesWithText(text).onFirst().performClick()
        compose.mainClock.advanceTimeBy(100)
    }

    private fun openTool(label: String) {
        // Set before launch, so the app starts under the manual clock.
        compose.mainClock.autoAdvance = false
        launch()
        tap("首页")
        tap(label)
    }

    private fun pickPoint(chapter: String, point: String) {
        tap(chapter)
        tap(point)
    }

    @Test fun searchOpensTheChatWithTheQuestionSent() {
        signIn()
        compose.mainClock.autoAdvance = false
        launch()
        tap("首页")
        waitFor("搜题目、知识点，或直接问伙伴")
        // The first editable field on the home tab is the search box.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("数轴上的点怎么比较大小")
        tap("问")
        // The 返回 link marks that the chat screen has opened; the question then shows there as
        // sent.
        waitFor("‹ 返回")
        waitFor("数轴上的点怎么比较大小")
    }

    @Test fun bankQuestionAnsweredWrongShowsResultAndWrongItem() {
        val user = signIn()
        openTool("题库练习")
        pickPoint("有理数", "正数和负数")
        tap("开始挑题")
        tap("如果向东走 5 米记作 +5 米，那么向西走 3 米记作（ ）")
        // A wrong choice; the result screen gives B as the standard answer.
        tap("A. +3 米")
        tap("提交")
        waitFor("答错了")
        waitFor("标准答案：B")
        waitFor("错题状态：active", substring = true)
        // Exactly one answer is recorded for this user on the server.
        assertEquals(1, server.wrongBook.answers(user).size)
        compose.onNodeWithContentDescription("返回").performClick() // the bank keeps the chosen chapter
        waitFor("正数和负数")
        // Waits until exactly one node is both the chapter text and selected.
        compose.waitUntil("有理数 selected", 15_000) { // the chapter list is a load of its own
            compose.mainClock.advanceTimeBy(100)
            compose.onAllNodes(hasText("有理数") and isSelected()).fetchSemanticsNodes().size == 1
        }
    }

    @Test fun requestingQuestionsGivesTheNoteAndThenTheQuestions() {
        signIn()
        openTool("题库练习")
        pickPoint("有理数", "正数和负数")
        tap("拓展")
        tap("开始挑题")
        tap("让伙伴出题")
        // After the note shows, picking again shows the question the buddy made.
        waitFor("伙伴已出好", substring = true)
        tap("开始挑题")
        waitFor("下列各数中，是负数的是（ ）")
    }

    /** Picks an image of [text], drawn in a Chinese font, in the photo tool's system picker. */
    private fun pickPhotoOf(text: String) {
        // A 900 by 120 white PNG with the text in black at 20, 70, in 32 pt with antialiasing,
        // written to a temp file.
        val png = File.createTempFile("stem", ".png").also { f ->
            val img = BufferedImage(900, 120, BufferedImage.TYPE_INT_RGB)
            img.createGraphics().apply {
                color = java.awt.Color.WHITE; fillRect(0, 0, 900, 120); color = java.awt.Color.BLACK
                setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
                font = Font("Noto Sans CJK SC", Font.PLAIN, 32); drawString(text, 20, 70)
            }
            ImageIO.write(img, "png", f)
        }
        openTool("拍照识题")
        tap("选择题目图片")
        scenario!!.onActivity { a ->
            val picker = shadowOf(a).nextStartedActivityForResult
            // Robolectric records the picker intent; receiveResult returns the file's Uri as if
            // the user had chosen it.
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        }
    }

    @Test fun photoOfABankQuestionOpensItsPractice() {
        signIn()
        pickPhotoOf("数轴上表示 -2 的点在原点的（ ）")
        // A stem that matches the bank opens practice showing that same stem.
        waitFor("练习")
        waitFor("数轴上表示 -2 的点在原点的（ ）")
    }

    @Test fun photoWithNoBankMatchGoesToTheChat() {
        signIn()
        pickPhotoOf("小明读一本书，第一天读了全书的一半")
        waitFor("‹ 返回")
        waitFor("小明读一本书", substring = true)
        // With no bank match the chat opens and no 练习 node exists.
        assertEquals(0, compose.onAllNodesWithText("练习").fetchSemanticsNodes().size)
    }

    @Test fun planAndReportFollowTheUsersWork() {
        val user = signIn()
        val token = AppSession(context).accessToken!!
        val learning = LearningApi(BuildConfig.API_BASE_URL)
        // A path for m7-1 with its first item done, so the plan shows 1 of 3 lessons complete and
        // lesson 2 as current.
        val path = learning.createChapterPath("m7-1", token)
        learning.completeItem(path.pathId, path.items.first().itemId, token)
        // Three graded answers; the report gives 3 done and 2 right, and 66% is 2 of 3 with the
        // fraction dropped.
        server.wrongBook.grade(user, 1001, "B")
        server.wrongBook.grade(user, 1002, "A")
        server.wrongBook.grade(user, 1004, "A")
        openTool("学习计划")
        waitFor("已完成 1 / 3 课")
        waitFor("当前：第 2 课 · 数轴")
        tap("‹ 返回")
        tap("学情报告")
        waitFor("近 7 天：做题 3 道，答对 2 道，正确率 66%")
        // The point row shows 1 of 2 right, which is 50%, plus one wrong item still to review.
        waitFor("正数和负数　1/2　50%　待评估　待复习错题 1")
    }

    @Test fun planWithoutAPathSaysWhereToStart() {
        signIn()
        openTool("学习计划")
        waitFor("还没有学习计划，去「学习」选一个章节开始吧")
    }

    @Test fun videoPastTheQuotaIsRefused() {
        signIn()
        openTool("讲解视频")
        pickPoint("勾股定理", "勾股定理的逆定理")
        tap("生成讲解视频")
        waitFor("播放")
        // The first request succeeds; a second one on the same day is refused.
        tap("生成讲解视频")
        waitFor("今日生成讲解视频的次数已用完", substring = true)
    }
}
