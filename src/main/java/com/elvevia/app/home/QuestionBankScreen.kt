/*
 * Runs the question-bank flow: choose a chapter, a knowledge point, a type and a difficulty, then
 * fetch matching questions. A question opens in the practice screen. When a fetch comes back
 * empty, a request section offers to ask for new questions. The state lives in MutableState
 * holders created in QuestionBankScreen. They are passed by reference to the picker, the row
 * composables and the two launcher functions, which write results back into them. When askBuddy
 * holds text, the companion chat opens in the home flow.
 */
package com.elvevia.app.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvevia.app.companion.CompanionScreen
import com.elvevia.app.learning.ChapterItem
import com.elvevia.app.learning.KnowledgePointItem
import com.elvevia.app.learning.LearningApi
import com.elvevia.app.session.AppSession
import com.elvevia.app.wrongbook.PracticeScreen
import com.elvevia.app.wrongbook.VariantQuestion
import com.elvevia.app.wrongbook.WrongBookApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 题型（写入 qtype 的值, chip 文案）。 */
internal val BANK_QTYPES: List<Pair<String, String>> = listOf("single" to "单选题")

/** 难度（写入 difficulty 的档位, chip 文案）。 */
internal val BANK_LEVELS: List<Pair<Int, String>> = listOf(1 to "基础", 2 to "提高", 3 to "拓展")

/**
 * Thin wrapper over FilterChip; the caller decides selection by comparing the item with its
 * current choice.
 */
@Composable
internal fun QuestionBankChip(selected: Boolean, label: String, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) })
}

/** 题库练习：选知识点、题型、难度取题；无题时可请伙伴出题；点题进入练习页。 */
@Composable
internal fun QuestionBankScreen(session: AppSession, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // LearningApi serves the picker and the fetch and request actions; WrongBookApi only goes to
    // the practice screen.
    val api = remember { LearningApi() }
    val wrongBookApi = remember { WrongBookApi(session.baseUrl) }
    val scope = rememberCoroutineScope()
    val chapter = remember { mutableStateOf<ChapterItem?>(null) }
    val point = remember { mutableStateOf<KnowledgePointItem?>(null) }
    // 取过题且没有结果时才提示出题
    val fetched = remember { mutableStateOf(false) }
    // Wraps a plain boolean so that any write of true also sets fetched, even from code that only
    // sees it as MutableState<Boolean>.
    val loading = remember { LoadingState(fetched) }
    // Defaults are the first entries: type single and level 1.
    val qtype = remember { mutableStateOf(BANK_QTYPES.first().first) }
    val difficulty = remember { mutableStateOf(BANK_LEVELS.first().first) }
    val questions = remember { mutableStateOf<List<VariantQuestion>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val requesting = remember { mutableStateOf(false) }
    val requestNote = remember { mutableStateOf<String?>(null) }
    val askBuddy = remember { mutableStateOf<String?>(null) }
    val practice = remember { mutableStateOf<VariantQuestion?>(null) }
    // Keyed on the three selections, so any change empties the list, resets fetched and drops an
    // old request note. A request section for an earlier selection then stops showing. It also
    // runs once on entry, when those values are already empty.
    LaunchedEffect(point.value, qtype.value, difficulty.value) {
        questions.value = emptyList(); fetched.value = false; requestNote.value = null
    }

    // Practice and chat replace the list. The chapter and point survive because their state is
    // remembered above the early returns. The picker's own chapter and point lists are dropped and
    // load again when it comes back.
    practice.value?.let { q ->
        PracticeScreen(
            questionId = q.questionId,
            stemText = q.stem?.text.orEmpty(),
            options = q.options.orEmpty(),
            source = "bank",
            api = wrongBookApi,
            token = session.accessToken,
            onBack = { practice.value = null },
            modifier = modifier,
        )
        return
    }
    askBuddy.value?.let { text ->
        BackWrapper({ askBuddy.value = null }, modifier, "‹ 返回") {
            CompanionScreen(session = session, flowId = "home", initialText = text)
        }
        return
    }
    BackWrapper(onBack, modifier, "‹ 返回") {
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item { KnowledgePointPicker(session, api, chapter, point) }
            item { QuestionTypeRow(qtype) }
            item { DifficultyRow(difficulty) }
            item { ActionButton(session, scope, api, point, loading, qtype, difficulty, questions, error) }
            error.value?.let { e -> item { ErrorText(e) } }
            items(questions.value.size) { QuestionItem(questions, practice).invoke(it) }
            // Shown only after a fetch for the current selection has finished with no questions
            // and a point is chosen. loading is checked because fetched turns true as soon as a
            // fetch starts.
            if (fetched.value && !loading.value && questions.value.isEmpty() && point.value != null) item {
                RequestSection(session, scope, api, point, requesting, qtype, difficulty, requestNote, error, askBuddy).invoke()
            }
        }
    }
}

/** 知识点选择：先选章节，再选该章的知识点；所选章节由使用它的页面保存。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun KnowledgePointPicker(session: AppSession, api: LearningApi, chapterState: MutableState<ChapterItem?>, point: MutableState<KnowledgePointItem?>) {
    // The chapter and point lists are local to the picker, so they reload whenever it enters
    // composition again. Only the chosen chapter and point live in the caller's state.
    var chapters by remember { mutableStateOf<List<ChapterItem>>(emptyList()) }
    // Delegates to the caller's state, so assigning chapter writes chapterState.
    var chapter by chapterState
    var points by remember { mutableStateOf<List<KnowledgePointItem>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    val token = session.accessToken
    // Chapters load once per token; cancellation is rethrown so the effect ends when the token
    // changes or the picker leaves composition.
    LaunchedEffect(token) {
        if (token != null) runCatching { withContext(Dispatchers.IO) { api.chapters(token) } }
            .onSuccess { chapters = it }.onFailure { if (it is CancellationException) throw it; error = it.message }
    }
    // Runs again for each chosen chapter and replaces the points list; a null chapter exits early.
    LaunchedEffect(chapter) {
        val c = chapter ?: return@LaunchedEffect
        if (token != null) runCatching { withContext(Dispatchers.IO) { api.points(c.code, token) } }
            .onSuccess { points = it }.onFailure { if (it is CancellationException) throw it; error = it.message }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("选择章节", fontWeight = FontWeight.Bold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Tapping a chip sets chapter, which restarts the points effect above.
            chapters.forEach { c -> QuestionBankChip(chapter == c, c.name) { chapter = c } }
        }
        // The heading appears only once the chosen chapter has returned points; before any chapter
        // is picked the list is empty.
        if (points.isNotEmpty()) Text("选择知识点", fontWeight = FontWeight.Bold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            points.forEach { p -> QuestionBankChip(point.value == p, p.name) { point.value = p } }
        }
        point.value?.let { Text("已选：${it.name}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
    }
}

/** 取题中的状态：每次开始取题即记下 [fetched]，哪怕取题在下一帧之前就已结束。 */
private class LoadingState(
    private val fetched: MutableState<Boolean>,
    private val state: MutableState<Boolean> = mutableStateOf(false),
) : MutableState<Boolean> by state {
    /**
     * Only a write of true touches fetched. A write of false leaves fetched as it was, so the
     * request section can read it after the load ends. Reads go straight to the wrapped state.
     */
    override var value: Boolean
        get() = state.value
        set(v) { if (v) fetched.value = true; state.value = v }
}

/** 取题：按当前知识点、题型、难度拉题；已有题时排除已展示的（换一批）。 */
internal fun loadQuestions(
    session: AppSession,
    scope: CoroutineScope,
    point: MutableState<KnowledgePointItem?>,
    loading: MutableState<Boolean>,
    api: LearningApi,
    qtype: MutableState<String>,
    difficulty: MutableState<Int>,
    questions: MutableState<List<VariantQuestion>>,
    error: MutableState<String?>,
) {
    // With no point or no token the function returns before writing loading, so fetched stays
    // false.
    val kp = point.value ?: return
    val token = session.accessToken ?: return
    scope.launch {
        loading.value = true
        error.value = null
        // The ids already on screen go to the server as exclusions. On the first fetch after a
        // selection change the list is empty, so nothing is excluded. With ids 7 and 9 shown, [7,
        // 9] is sent and the reply replaces both.
        val shown = questions.value.map { it.questionId }
        runCatching { withContext(Dispatchers.IO) { api.practiceQuestions(kp.code, qtype.value, difficulty.value, shown, token) } }
            .onSuccess { questions.value = it }
            .onFailure { error.value = it.message }
        // Cleared after either outcome; a failure keeps the old list and only sets the message.
        // With fetched already true, this is what lets the request section appear on an empty
        // result.
        loading.value = false
    }
}

/** 请伙伴出题：提交出题需求，把服务端的说明写进 requestNote。 */
internal fun requestQuestions(
    session: AppSession,
    scope: CoroutineScope,
    point: MutableState<KnowledgePointItem?>,
    requesting: MutableState<Boolean>,
    api: LearningApi,
    qtype: MutableState<String>,
    difficulty: MutableState<Int>,
    requestNote: MutableState<String?>,
    error: MutableState<String?>,
) {
    // Same guards as loadQuestions, but it writes requesting instead of loading, so it never sets
    // fetched.
    val kp = point.value ?: return
    val token = session.accessToken ?: return
    scope.launch {
        requesting.value = true
        error.value = null
        // On success only the server's message is kept, in requestNote; the question list is not
        // reloaded here.
        runCatching { withContext(Dispatchers.IO) { api.requestQuestions(kp.code, qtype.value, difficulty.value, token) } }
            .onSuccess { requestNote.value = it.message }
            .onFailure { error.value = it.message }
        // Cleared after either outcome so the request action is usable again.
        requesting.value = false
    }
}
