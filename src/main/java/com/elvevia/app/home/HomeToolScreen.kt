/*
 * Maps a tool key to its screen. The bank and photo screens draw their own back wrapper, while
 * plan, report and video are wrapped here. Any other key opens the companion chat in the home
 * flow.
 */
package com.elvevia.app.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.elvevia.app.companion.CompanionScreen
import com.elvevia.app.session.AppSession

/**
 * 首页工具页：qa 与 ask:<问题> 进伙伴对话（场景 home，ask 先发出问题），
 * bank 题库练习，photo 拍照识题，plan 学习计划，report 学情报告，video 讲解视频。
 */
@Composable
fun HomeToolScreen(tool: String, session: AppSession, onBack: () -> Unit, modifier: Modifier = Modifier) {
    when (tool) {
        "bank" -> QuestionBankScreen(session, onBack, modifier)
        "photo" -> PhotoQuestionScreen(session, onBack, modifier)
        "plan" -> BackWrapper(onBack, modifier, "‹ 返回") { LearningPlanPage(session) }
        "report" -> BackWrapper(onBack, modifier, "‹ 返回") { StudyReportPage(session) }
        "video" -> BackWrapper(onBack, modifier, "‹ 返回") { ExplainVideoPage(session) }
        else -> BackWrapper(onBack, modifier, "‹ 返回") {
            // For a key such as ask:what is x, the chat opens with the text after the prefix
            // already sent. For qa or any other key without the prefix, initialText is null.
            CompanionScreen(session = session, flowId = "home", initialText = tool.removePrefix("ask:").takeIf { tool.startsWith("ask:") })
        }
    }
}
