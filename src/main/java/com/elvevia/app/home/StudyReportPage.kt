/*
 * Loads the study report once per access token and lays it out as one lazy list. The list holds
 * the totals for the report window, one line per day, each chapter with its knowledge points, and
 * then the weak points. Until a report arrives, the list holds only the title plus either the
 * error or a spinner.
 */
package com.elvevia.app.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvevia.app.session.AppSession
import com.elvevia.app.ui.theme.Brand
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 学情报告：近 windowDays 天的做题量、正确率、每日记录、各章知识点与薄弱点。 */
@Composable
internal fun StudyReportPage(session: AppSession, api: HomeToolsApi = remember { HomeToolsApi() }) {
    var report by remember { mutableStateOf<StudyReport?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val token = session.accessToken
    // Same fetch pattern as the learning plan page: a null token skips the fetch, cancellation is
    // rethrown, and any other failure becomes the error text.
    LaunchedEffect(token) {
        if (token != null) runCatching { withContext(Dispatchers.IO) { api.studyReport(token) } }
            .onSuccess { report = it }.onFailure { if (it is CancellationException) throw it; error = it.message }
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text("学情报告", fontSize = 20.sp, fontWeight = FontWeight.Bold) }
        val r = report
        if (r == null) {
            // With no report, the error takes precedence over the spinner. return@LazyColumn stops
            // adding items, so nothing below reads a null report.
            item { error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) } ?: CircularProgressIndicator() }
            return@LazyColumn
        }
        item {
            // A null correctRate prints a dash. Otherwise the value is printed as is with %
            // appended: 40 attempts, 30 correct and a rate of 75 give 正确率 75%.
            Text("近 ${r.windowDays} 天：做题 ${r.week.attempts} 道，答对 ${r.week.correct} 道，正确率 ${r.week.correctRate?.let { "$it%" } ?: "—"}")
            Text("完成课时 ${r.week.lessonsCompleted} 节，活跃 ${r.week.activeDays} 天", color = Brand.textSecondary)
        }
        items(r.days) { d -> Text("${d.date}　做题 ${d.attempts}　答对 ${d.correct}", fontSize = 13.sp) }
        // Each chapter is a single lazy item holding its name and every one of its point lines.
        items(r.chapters) { c ->
            Text(c.chapterName, fontWeight = FontWeight.Bold)
            c.kps.forEach { ReportKpLine(it) }
        }
        item { Text("薄弱知识点（至少做 ${r.minAttempts} 题才评估）", fontWeight = FontWeight.Bold) }
        // An empty weak-point list shows a placeholder, because items over an empty list adds
        // nothing.
        if (r.weakPoints.isEmpty()) item { Text("暂无", color = Brand.textSecondary) }
        items(r.weakPoints) { ReportKpLine(it) }
    }
}

/**
 * Builds one line from the name, correct/attempts, rate and level. The review count is appended
 * only when openWrong is above zero, so 3 open wrongs add 待复习错题 3.
 */
@Composable
private fun ReportKpLine(kp: ReportKp) {
    Text(
        "${kp.kpName}　${kp.correct}/${kp.attempts}　${kp.correctRate?.let { "$it%" } ?: "—"}　${kp.level}" +
            if (kp.openWrong > 0) "　待复习错题 ${kp.openWrong}" else "",
        fontSize = 13.sp,
    )
}
