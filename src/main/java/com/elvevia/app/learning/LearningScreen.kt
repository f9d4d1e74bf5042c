package com.elvevia.app.learning

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.elvevia.app.companion.CompanionScreen
import com.elvevia.app.home.BackWrapper
import com.elvevia.app.session.AppSession
import com.elvevia.app.ui.theme.Brand
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 学习 tab：没有路径（或点了“换一章”）时选章节 / 输入主题，否则显示学习路径；点开一课进入课程页。 */
@Composable
fun LearningScreen(
    session: AppSession,
    modifier: Modifier = Modifier,
    api: LearningApi = remember { LearningApi(session.baseUrl) },
) {
    val token = session.accessToken ?: return
    val scope = rememberCoroutineScope()
    val path = remember { mutableStateOf<LearningPathView?>(null) }
    val choosing = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val chapters = remember { mutableStateOf<List<ChapterItem>>(emptyList()) }
    val topicText = remember { mutableStateOf("") }
    val topicResult = remember { mutableStateOf<TopicResolution?>(null) }
    val topicBusy = remember { mutableStateOf(false) }
    val selectedItemId = remember { mutableStateOf<String?>(null) }
    val askRobot = remember { mutableStateOf(false) }

    // 进页恢复上次的路径，并拉取章节列表
    LaunchedEffect(token) {
        loadLearningPath(api, token, path, session.lastPathId)
        runCatching { withContext(Dispatchers.IO) { loadChapters(api, token) } }
            .onSuccess { chapters.value = it }
            .onFailure { if (it is CancellationException) throw it; message.value = it.message }
    }

    // 问机器人：页内换整屏 AI 答疑，返回回到本页
    if (askRobot.value) {
        BackWrapper({ askRobot.value = false }, modifier, "‹ 返回") {
            CompanionScreen(session = session, flowId = "learning")
        }
        return
    }

    // 课程态：选中路径上的一课进课程页，返回回到路径；完成后回到刷新过的路径
    val p = path.value
    val selected = selectedItemId.value
    if (p != null && selected != null) {
        LessonScreen(
            session = session, api = api, token = token, pathId = p.pathId, itemId = selected.toLong(),
            message = message, onBack = { selectedItemId.value = null },
            onComplete = {
                scope.launch(block = CompleteItemAction(api, p.pathId, selected.toLong(), token, onCompleted = {
                    selectedItemId.value = null
                    refreshLearning(token, session, scope, path, api, message)
                }, message))
            },
            modifier = modifier,
        )
        return
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = { LearningTopBar(token, session, scope, api, path, choosing, message) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val chooser = p == null || choosing.value
            if (chooser) {
                item { RobotBannerItem(askRobot)(this) }
                item { TopicInputItem(token, scope, api, session, topicText, topicResult, topicBusy, message, path, choosing)(this) }
            }
            message.value?.takeIf { it.isNotBlank() }?.let { m -> item { ErrorTextItem(m)(this) } }
            if (chooser) {
                chapters.value.groupBy { gradeName(it.grade) }.forEach { (group, list) ->
                    item { GroupTitleItem(group)(this) }
                    items(list.size, LearningItemKey({ _, c -> (c as ChapterItem).code }, list), LearningItemType(list)) { i ->
                        LearningItemContent(list, i, token, scope, api, session, loading, message, path, choosing)
                    }
                }
            } else if (p != null) {
                item { RobotIntroItem(askRobot)(this) }
                item { Text(p.goal, style = MaterialTheme.typography.titleMedium) }
                items(p.items.size, LearningItemKey({ _, it -> (it as LearningItemView).itemId }, p.items), LearningItemType(p.items)) { i ->
                    LearningPathItemContent(p.items, i, p, selectedItemId)
                }
            }
        }
    }
}

/** Starts a chapter path on IO; the new path is shown, saved as the last path, and the chooser closes. */
internal fun startChapter(
    token: String,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    message: MutableState<String?>,
    api: LearningApi,
    session: AppSession,
    path: MutableState<LearningPathView?>,
    choosing: MutableState<Boolean>,
    code: String,
) {
    scope.launch {
        loading.value = true
        runCatching { withContext(Dispatchers.IO) { startChapterPath(api, code, token) } }
            .onSuccess { showPath(it, session, path, choosing, message) }
            .onFailure { message.value = it.message }
        loading.value = false
    }
}

internal fun previewTopic(
    token: String,
    scope: CoroutineScope,
    topicText: MutableState<String>,
    topicBusy: MutableState<Boolean>,
    api: LearningApi,
    topicResult: MutableState<TopicResolution?>,
    message: MutableState<String?>,
) {
    scope.launch {
        topicBusy.value = true
        runCatching { withContext(Dispatchers.IO) { previewTopicResolution(api, topicText.value, token) } }
            .onSuccess { topicResult.value = it }
            .onFailure { message.value = it.message }
        topicBusy.value = false
    }
}

internal fun confirmTopic(
    token: String,
    scope: CoroutineScope,
    topicBusy: MutableState<Boolean>,
    api: LearningApi,
    session: AppSession,
    path: MutableState<LearningPathView?>,
    choosing: MutableState<Boolean>,
    topicResult: MutableState<TopicResolution?>,
    topicText: MutableState<String>,
    message: MutableState<String?>,
    c: TopicCandidate,
) {
    scope.launch {
        topicBusy.value = true
        runCatching { withContext(Dispatchers.IO) { confirmTopicPath(api, c, token) } }
            .onSuccess {
                showPath(it, session, path, choosing, message)
                topicResult.value = null
                topicText.value = ""
            }
            .onFailure { message.value = it.message }
        topicBusy.value = false
    }
}

private fun showPath(
    p: LearningPathView,
    session: AppSession,
    path: MutableState<LearningPathView?>,
    choosing: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    path.value = p
    choosing.value = false
    message.value = null
    session.setLastPathId(p.pathId)
}

internal fun refreshLearning(
    token: String,
    session: AppSession,
    scope: CoroutineScope,
    path: MutableState<LearningPathView?>,
    api: LearningApi,
    message: MutableState<String?>,
) {
    val id = path.value?.pathId ?: return
    scope.launch {
        runCatching { withContext(Dispatchers.IO) { refreshPath(api, id, token) } }
            .onSuccess { path.value = it }
            .onFailure { message.value = it.message }
    }
}

@Composable
internal fun LearningTitle() = Text("学习")

@Composable
internal fun RefreshLabel() = Text("刷新")

internal fun subjectName(subject: String): String = when (subject) {
    "math" -> "数学"
    "chinese" -> "语文"
    "english" -> "英语"
    else -> subject
}

internal fun gradeName(grade: Int): String = when (grade) {
    in 1..9 -> "一二三四五六七八九"[grade - 1] + "年级"
    in 10..12 -> "高" + "一二三"[grade - 10]
    else -> "其他"
}

/** Locked nodes (not openable) ignore the click. */
internal fun selectPathItemAction(item: LearningItemView, selectedItemId: MutableState<String?>): () -> Unit =
    { if (item.openable) selectedItemId.value = item.itemId.toString() }

/** One timeline node: order badge, connector to the next node, lesson name and its state. */
@Composable
internal fun PathNode(item: LearningItemView, isCurrent: Boolean, isLast: Boolean, onClick: () -> Unit) {
    val done = item.state == "Completed"
    Row(
        Modifier.fillMaxWidth().clickable(enabled = item.openable, onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                Modifier.size(32.dp).background(if (item.openable) Brand.teal else Color.LightGray, CircleShape),
                contentAlignment = Alignment.Center,
            ) { Text(if (done) "✓" else "${item.listOrder}", color = Color.White) }
            if (!isLast) Box(Modifier.width(2.dp).height(28.dp).background(Brand.border))
        }
        Column(Modifier.weight(1f)) {
            Text(item.kpName, style = MaterialTheme.typography.titleSmall)
            val state = when {
                done -> "已完成"
                isCurrent -> "当前课程"
                item.openable -> "已解锁"
                else -> "未解锁"
            }
            Text(
                state + (item.progress?.let { " · $it%" } ?: ""),
                style = MaterialTheme.typography.bodySmall,
                color = if (isCurrent) Brand.teal else Brand.textSecondary,
            )
        }
    }
}

/** Topic box: type a topic, parse it, then confirm one of the candidate chapters. */
@Composable
internal fun TopicInputCard(
    text: String,
    onTextChange: (String) -> Unit,
    busy: Boolean,
    onParse: () -> Unit,
    result: TopicResolution?,
    onConfirm: (TopicCandidate) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = text,
            onValueChange = onTextChange,
            label = { Text("想学什么？输入一个主题") },
            modifier = Modifier.fillMaxWidth(),
        )
        Button(onClick = onParse, enabled = !busy && text.isNotBlank()) { Text("解析主题") }
        if (result != null) {
            Text(result.message, style = MaterialTheme.typography.bodySmall)
            result.candidates.forEach { c ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(c.chapterName, style = MaterialTheme.typography.titleSmall)
                        Text(c.kpNames.joinToString("、"), style = MaterialTheme.typography.bodySmall)
                        Text("${c.lessons} 课 · 约 ${c.estimatedMinutes} 分钟", style = MaterialTheme.typography.bodySmall)
                        Button(onClick = { onConfirm(c) }, enabled = !busy) { Text("按此学习") }
                    }
                }
            }
        }
    }
}
