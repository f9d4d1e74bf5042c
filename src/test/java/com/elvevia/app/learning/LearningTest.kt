/*
 * Tests the 学习 tab, where a chapter or a parsed topic becomes a path of lessons that unlock in
 * order, and the 发现 tab, which lists chapters by grade with their points. openLearning turns off
 * the automatic Compose clock, so waitFor advances it 100 ms per poll. Path state is read back and
 * changed on the server through LearningApi with the session's token, which also stands in for
 * work done on another device.
 */
package com.elvevia.app.learning

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.elvevia.app.AppTestBase
import com.elvevia.app.session.AppSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** The 学习 tab (chapters, paths, lessons) and the 发现 tab (the catalogue with its points). */
@Config(qualifiers = "w360dp-h2000dp")
class LearningTest : AppTestBase() {
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * True when one node carries all of the given texts, such as a lesson row's title and its
     * status.
     */
    private fun node(vararg texts: String) =
        compose.onAllNodes(texts.map { hasText(it) }.reduce { a, b -> a and b }).fetchSemanticsNodes().isNotEmpty()
    /**
     * A lookup that throws counts as not yet true.
     */
    private fun waitFor(cond: () -> Boolean) =
        compose.waitUntil(15_000) { compose.mainClock.advanceTimeBy(100); runCatching(cond).getOrDefault(false) }
    private fun click(text: String) { compose.onNodeWithText(text).performClick(); compose.mainClock.advanceTimeBy(100) }

    /** The learning screen shows a robot, which never idles: the clock is driven by hand. */
    private fun openLearning() {
        compose.mainClock.autoAdvance = false
        launch()
        // Loaded once a chapter title and a grade heading both show.
        waitFor { shows("有理数") && shows("七年级") }
    }

    @Test fun chapterPathLessonCompleteUnlocksNext() {
        signIn()
        openLearning()
        click("有理数")
        waitFor { node("正数和负数", "当前课程") && node("数轴", "未解锁") && node("有理数的加法", "未解锁") }
        // Opening the chapter stored the path id in the session; it is used to read the path from
        // the server.
        val pathId = AppSession(context).lastPathId!!
        click("数轴") // locked: stays on the path
        // After 500 ms the 换一章 button is still there, so the locked lesson did not open.
        compose.mainClock.advanceTimeBy(500)
        assertTrue(shows("换一章"))

        click("正数和负数")
        waitFor { shows("相反意义的量") && shows("讲义朗读") && shows("课后练习") }
        assertTrue(shows("例 1：如果向东走 5 米记作 +5 米，那么向西走 3 米记作（ ）"))
        click("下列各数中，是负数的是（ ）")
        waitFor { shows("C. -1") && shows("提交") }
        // Back from the practice question to the lesson.
        compose.onNodeWithContentDescription("返回").performClick()
        waitFor { shows("完成本课") }

        click("完成本课")
        waitFor { shows("已完成本课，下一课已解锁") && node("正数和负数", "已完成") && node("数轴", "当前课程") }
        assertTrue(node("有理数的加法", "未解锁"))
        val path = LearningApi().getPath(pathId, AppSession(context).accessToken!!)
        // One lesson done moves the unlocked order to 2 while the path stays Active.
        assertEquals(2, path.unlockedOrder)
        assertEquals("Active", path.status)
        click("数轴") // the next lesson opens without the last one's notice
        waitFor { shows("完成本课") }
        // The unlock notice belongs to the completed lesson and does not carry over.
        assertFalse(shows("已完成本课，下一课已解锁"))
    }

    @Test fun topicPreviewNoMatchShowsMessageAndConfirmBuildsPath() {
        signIn()
        openLearning()
        compose.onNode(hasSetTextAction()).performTextInput("微积分")
        click("解析主题")
        waitFor { shows("没有找到和「微积分」相关的章节或知识点，换个说法试试") }
        // A topic with no match offers nothing to start.
        assertTrue(!shows("按此学习"))

        // Replaces the field's text instead of adding to it.
        compose.onNode(hasSetTextAction()).performTextReplacement("勾股定理")
        click("解析主题")
        waitFor { shows("按此学习") && shows("勾股定理、勾股定理的逆定理") && shows("2 课 · 约 30 分钟") }
        click("按此学习")
        waitFor { node("勾股定理", "当前课程") && node("勾股定理的逆定理", "未解锁") }
        // The new path replaces the screen, so the earlier chapter is not shown.
        assertTrue(!shows("有理数"))
    }

    @Test fun lastPathRestoredAfterRestartRefreshAndSwitchChapter() {
        signIn()
        openLearning()
        click("一元一次方程")
        waitFor { node("方程的解", "当前课程") }
        // Closing the activity and launching again shows the last path is restored.
        scenario!!.close()

        launch()
        waitFor { node("方程的解", "当前课程") && node("解一元一次方程", "未解锁") }
        // Completed elsewhere (another device): 刷新 fetches the path again.
        val session = AppSession(context)
        val api = LearningApi()
        val path = api.getPath(session.lastPathId!!, session.accessToken!!)
        api.completeItem(path.pathId, path.items.first().itemId, session.accessToken!!)
        // 刷新 fetches the path again and picks up the completion made through the API.
        click("刷新")
        waitFor { node("方程的解", "已完成") && node("解一元一次方程", "当前课程") }

        click("换一章")
        waitFor { shows("返回路径") && shows("勾股定理") }
        click("返回路径")
        // Going back to the path hides the chapter list again.
        waitFor { shows("换一章") && !shows("勾股定理") }
    }

    @Test fun discoverTabListsChaptersByGradeWithPoints() {
        signIn()
        openLearning()
        click("发现")
        // Each chapter shows its subject after the dot.
        waitFor { shows("有理数 · 数学") && shows("勾股定理 · 数学") && shows("一般现在时 · 英语") }
        assertTrue(shows("七年级") && shows("八年级"))
        // Each point is listed with a leading dot under its chapter.
        assertTrue(shows("· 正数和负数") && shows("· 有理数的加法") && shows("· 勾股定理的逆定理") && shows("· 一般现在时的否定句"))
    }
}
