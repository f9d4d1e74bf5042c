/*
 * Shows the signed-in user's wrong-answer items under a filter, fetched off the main thread
 * whenever the filter or token changes. Instead of navigating, it swaps the whole screen in place:
 * the AI companion, an item's detail, and from the detail a practice screen, each held in
 * remembered state that the back action clears. Because these swaps return early, state remembered
 * above the return survives the round trip. Effects placed after the return leave composition and
 * run again, refetching, when the list or detail comes back. The detail loads variant questions
 * once per item and treats a missing token or any failure as having none.
 */
package com.elvevia.app.wrongbook

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.elvevia.app.companion.CompanionScreen
import com.elvevia.app.home.BackWrapper
import com.elvevia.app.session.AppSession
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The default api is remembered once for this call site, so a later change to session.baseUrl
 * keeps the first instance.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WrongBookScreen(
    session: AppSession,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    api: WrongBookApi = remember { WrongBookApi(session.baseUrl) },
) {
    // Starts at "active". The fetch effect is keyed on this value, so picking another filter
    // cancels the running fetch and starts a new one.
    var filter by remember { mutableStateOf("active") }
    var items by remember { mutableStateOf<List<WrongItem>>(emptyList()) }
    // Starts true, so the spinner shows before the first fetch has finished.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var selected by remember { mutableStateOf<WrongItem?>(null) }
    val scope = rememberCoroutineScope()
    // Read on every recomposition. When it is null, nothing is fetched and marking an item
    // mastered does nothing.
    val token = session.accessToken

    // 问 AI：页内换整屏 AI 答疑，返回回到本页
    var askRobot by remember { mutableStateOf(false) }
    // Returning here keeps filter, items and error. The fetch effect below leaves composition, so
    // coming back runs it again.
    if (askRobot) {
        BackWrapper({ askRobot = false }, modifier, "‹ 返回") {
            CompanionScreen(session = session, flowId = "wrongbook")
        }
        return
    }

    // 详情态：选中错题进详情页，返回回到列表
    val detail = selected
    // While an item is selected, its detail replaces the list. onBack clears selected, which
    // brings the list back.
    if (detail != null) {
        WrongItemDetail(
            item = detail,
            api = api,
            token = token,
            onBack = { selected = null },
            modifier = modifier,
        )
        return
    }

    // 筛选或登录态变化时重新拉取错题列表
    LaunchedEffect(filter, token) {
        // With no token, items and error keep their current values. An empty list therefore shows
        // the empty-filter hint, not a spinner.
        val t = token ?: run { loading = false; return@LaunchedEffect }
        loading = true
        try {
            items = withContext(Dispatchers.IO) { api.list(t, filter) }
            error = null
        } catch (e: Throwable) {
            // Rethrowing cancellation means a run cancelled by a filter change neither records an
            // error nor clears loading. The new run sets loading itself.
            if (e is CancellationException) throw e
            error = e.message
        }
        // Reached after success and after failure. On failure, the previous items stay on screen
        // with the error above them.
        loading = false
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text("错题本") },
                navigationIcon = { BackIcon(onClick = onBack) },
            )
        },
    ) { padding ->
        LazyColumn(modifier = Modifier.padding(padding)) {
            item { AskRobotBanner { askRobot = true } }
            item { WrongFilterBar(filter, onChange = { filter = it }) }
            error?.let { e ->
                item {
                    Text(
                        e,
                        color = Color.Red,
                        modifier = Modifier.padding(8.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The spinner shows only when there is nothing to display. When switching filters with
            // 5 rows loaded, those 5 old rows stay visible, without a spinner, until the new list
            // arrives.
            if (loading && items.isEmpty()) {
                item { CircularProgressIndicator(modifier = Modifier.padding(16.dp)) }
            } else if (items.isEmpty()) {
                item { EmptyFilterHint(filter) }
            }
            // Keys must be unique within the list, so each wrongItemId is expected to appear once.
            items(items, key = { it.wrongItemId }) { wrongItem ->
                WrongItemRow(
                    item = wrongItem,
                    onOpen = { selected = it },
                    onMastered = {
                        val t = token ?: return@WrongItemRow
                        scope.launch {
                            // After the server removes the item, it is dropped locally without a
                            // refetch. On failure, the row stays and the message is shown.
                            runCatching {
                                withContext(Dispatchers.IO) { api.remove(t, wrongItem.wrongItemId) }
                            }.onSuccess {
                                // This reads items when the call finishes, so it filters whatever
                                // list a fetch completed in the meantime has installed.
                                items = items.filterNot { i -> i.wrongItemId == wrongItem.wrongItemId }
                            }.onFailure { e ->
                                error = e.message
                            }
                        }
                    },
                )
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WrongItemDetail(
    item: WrongItem,
    api: WrongBookApi,
    token: String?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Null means the fetch has not finished yet. An empty response means there are no variants to
    // show.
    var variants by remember { mutableStateOf<VariantsResponse?>(null) }
    // The holder itself is handed to the variant rows, so they share the same state that decides
    // below whether the practice screen replaces this detail.
    val practiceState = remember { mutableStateOf<PracticeTarget?>(null) }
    var practice by practiceState

    // 现练现评：页内换整屏 PracticeScreen，返回回到本详情
    val target = practice
    // The practice screen replaces the detail. Variants remembered above survive, but the variant
    // fetch below runs again once practice is cleared.
    if (target != null) {
        PracticeScreen(
            questionId = target.questionId,
            stemText = target.stemText,
            options = target.options,
            source = target.source,
            api = api,
            token = token,
            onBack = { practice = null },
            modifier = modifier,
        )
        return
    }

    // 进页取变式；失败时按无变式处理
    LaunchedEffect(item.wrongItemId) {
        // Without a token, the empty response shows "no variants" instead of leaving the loading
        // text up forever.
        val t = token ?: run { variants = VariantsResponse(); return@LaunchedEffect }
        // Any fetch error is turned into an empty response.
        variants = try {
            withContext(Dispatchers.IO) { api.variants(t, item.wrongItemId) }
        } catch (e: Throwable) {
            VariantsResponse()
        }
    }
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { WrongDetailTitle(item) },
                navigationIcon = { BackIcon(onClick = onBack) },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item { Text("原题", style = MaterialTheme.typography.titleSmall) }

            // 题干
            item { WrongStemText(item) }

            // 选择/判断题选项列表
            val opts = item.question?.options.orEmpty()
            // A missing question or missing options list gives no option rows.
            items(opts) { opt ->
                Text(
                    "${opt.label}. ${opt.text}",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                )
            }

            item { HorizontalDivider() }

            // 我的旧答案
            item { WrongMyAnswer(item) }
            // 解析
            item { WrongExplain(item) }

            // 现练现评入口（仅有 questionId 时显示）
            item.questionId?.let { qid ->
                item {
                    // The tag falls back to wrongItemId when there is no stem text, while the
                    // target gets an empty stem. Practice started here reports its source as
                    // "wrong_book".
                    PracticeButton(
                        label = "现练这道题",
                        tag = "[PRACTICE:$qid] ${item.question?.stem?.text ?: item.wrongItemId}",
                        target = PracticeTarget(qid, item.question?.stem?.text.orEmpty(), opts, "wrong_book"),
                        onPractice = { practice = it },
                    )
                }
            }

            item {
                Text(
                    "易错变式推荐",
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
            // Null means no result yet: still fetching.
            val vr = variants
            // Three outcomes: still loading, loaded with nothing, or loaded with rows.
            if (vr == null) {
                item {
                    Text(
                        "套题加载中…",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            } else if (vr.items.isEmpty()) {
                item {
                    Text(
                        "暂无变式",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            } else {
                // Rows are created by index over vr.items. Each row's key is that variant's
                // questionId, so variant ids must not repeat within one response.
                items(
                    vr.items.size,
                    WrongItemDetailKeyLambda({ it.questionId }, vr.items),
                    WrongItemDetailContentTypeLambda(WrongItemDetailDefaultContentType, vr.items),
                ) { WrongItemDetailItemContent(vr.items, practiceState)(this, it) }
            }
        }
    }
}
