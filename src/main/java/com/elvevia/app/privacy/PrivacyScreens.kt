/*
 * Three Compose screens for a user's profile: read-only birth year and month, a list of remembered
 * entries that can be deleted one by one or cleared together, and daily study-time limits that can
 * only be lowered. Each screen loads its data once per access token in a LaunchedEffect on the IO
 * dispatcher and keeps the result in remembered state. Changes start from a rememberCoroutineScope
 * and update local state from the server's reply. A null token skips every network call, and any
 * failure message is shown as text.
 */
package com.elvevia.app.privacy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elvevia.app.auth.AuthApi
import com.elvevia.app.auth.MeResponse
import com.elvevia.app.membership.membershipBackIcon as profileBackIcon
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows the birth year and month from api.me. Nothing on this screen can be edited.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileBirthInfoScreen(
    accessToken: String?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    api: AuthApi = AuthApi(),
) {
    // Stays null until the load succeeds, so both rows show the fallback text before that, after a
    // failure, or when there is no token.
    var me by remember { mutableStateOf<MeResponse?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on accessToken, so the load runs again whenever the token changes. A null token
    // returns at once without setting an error.
    LaunchedEffect(accessToken) {
        val token = accessToken ?: return@LaunchedEffect
        // runCatching would also catch coroutine cancellation, so it is rethrown; leaving the
        // screen then cancels the load instead of writing an error. A failure with no message
        // leaves error null, and nothing is shown.
        runCatching { withContext(Dispatchers.IO) { api.me(token) } }
            .onSuccess { me = it }
            .onFailure { if (it is CancellationException) throw it; error = it.message }
    }
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = { TopAppBar(title = { Text("出生信息") }, navigationIcon = { profileBackIcon(onBack) }) },
    ) { padding ->
        Column(modifier = Modifier.padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The safe calls cover both a missing response and a missing field, so either case
            // shows the fallback text.
            ListItem(headlineContent = { Text("出生年份") }, trailingContent = { Text(me?.birthYear?.toString() ?: "未填") })
            ListItem(headlineContent = { Text("出生月份") }, trailingContent = { Text(me?.birthMonth?.toString() ?: "未填") })
            Text(
                "出生年月只能填写一次，用于未成年人学习时长和消费保护。填错了请联系客服修改。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.secondary,
            )
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}

/**
 * Maps the three known status codes to labels and passes any other code through unchanged; for
 * example "Closing" gives its label, "Banned" stays "Banned", and null gives a dash.
 */
private fun statusText(s: String?): String = when (s) {
    "Active" -> "正常"
    "PendingProfile" -> "待完善资料"
    "Closing" -> "注销冷静期"
    else -> s ?: "—"
}

// ---------------------------------------------------------------------------
// 记住的事 Screen
// ---------------------------------------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MemoriesScreen(
    accessToken: String?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    api: MemoryApi = MemoryApi(),
) {
    // Shown in the order the server returns them; deletes and clears change this list locally
    // without reloading it.
    var items by remember { mutableStateOf<List<MemoryEntry>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Set by the top-bar action. The dialog below makes the user confirm before the clear request
    // is sent.
    var confirmClear by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(accessToken) {
        // Without a token, loading is switched off so the empty-state text shows instead of a
        // spinner that never stops.
        val token = accessToken ?: run { loading = false; return@LaunchedEffect }
        runCatching { withContext(Dispatchers.IO) { api.list(token) } }
            .onSuccess { items = it }
            .onFailure { if (it is CancellationException) throw it; error = it.message }
        // Runs after both success and failure, but not after cancellation, because that exception
        // is rethrown above.
        loading = false
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text("记住的事") },
                navigationIcon = { profileBackIcon(onBack) },
                actions = {
                    if (items.isNotEmpty()) {
                        // Only shown when there are entries. It opens the confirmation dialog and
                        // does not clear anything by itself.
                        TextButton(onClick = { confirmClear = true }) { Text("全部忘记") }
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(modifier = Modifier.padding(padding)) {
            item {
                Text(
                    "AI 不能自己改。这里只显示你认为有必要记住并且经过你确认的内容。",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.secondary,
                )
            }
            // The error card sits above the list and stays until a later error replaces it.
            error?.let { msg ->
                item { Card(modifier = Modifier.fillMaxWidth().padding(12.dp)) { Text(msg, modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.error) } }
            }
            if (loading) {
                item { Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() } }
            }
            // Requires that loading has finished, so the empty text never shows next to the
            // spinner. After a failed load it shows under the error card.
            if (!loading && items.isEmpty()) {
                item { Text("暂无记忆。AI 不能自己写", modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.secondary) }
            }
            // Each id must be unique, because LazyColumn rejects duplicate keys. The keys keep
            // each row's identity when a neighbouring row is removed.
            items(items, key = { it.id }) { entry ->
                ListItem(
                    headlineContent = { Text(entry.text) },
                    trailingContent = {
                        TextButton(onClick = {
                            val token = accessToken ?: return@TextButton
                            scope.launch {
                                // On success only the entry with this id is removed, filtered from
                                // the list as it is when the request completes.
                                runCatching { withContext(Dispatchers.IO) { api.delete(token, entry.id) } }
                                    .onSuccess { items = items.filter { it.id != entry.id } }
                                    .onFailure { error = it.message }
                            }
                        }) { Text("忘记") }
                    },
                )
            }
        }
    }

    // Drawn outside the Scaffold, so it sits on top of the screen while confirmClear is true.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            text = { Text("清空后 AI 不会再基于这些偏好回答。确定全部忘记吗？") },
            confirmButton = {
                TextButton(onClick = {
                    confirmClear = false
                    accessToken?.let { token ->
                        scope.launch {
                            // The dialog is closed before the request starts. Emptying the list on
                            // success also hides the top-bar clear action.
                            runCatching { withContext(Dispatchers.IO) { api.clear(token) } }
                                .onSuccess { items = emptyList() }
                                .onFailure { error = it.message }
                        }
                    }
                }) { Text("全部忘记") }
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("取消") } },
        )
    }
}

// ---------------------------------------------------------------------------
// 学习时长 Screen
// ---------------------------------------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudyLimitsScreen(
    accessToken: String?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    api: StudyLimitsApi = StudyLimitsApi(),
) {
    // Stays null until the first load succeeds. It is replaced by the server's reply after each
    // successful save.
    var limits by remember { mutableStateOf<StudyLimits?>(null) }
    // Starts at 0 and is set to the loaded dailyMinutes, so the save button begins disabled.
    var draftMinutes by remember { mutableStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var saveInfo by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(accessToken) {
        val token = accessToken ?: return@LaunchedEffect
        // Setting both values together makes the draft equal the saved value, which keeps the save
        // button disabled.
        runCatching { withContext(Dispatchers.IO) { api.get(token) } }
            .onSuccess { limits = it; draftMinutes = it.dailyMinutes }
            .onFailure { if (it is CancellationException) throw it; error = it.message }
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = { TopAppBar(title = { Text("学习时长") }, navigationIcon = { profileBackIcon(onBack) }) },
    ) { padding ->
        Column(modifier = Modifier.padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            val l = limits
            if (l == null) {
                // The spinner shows only while there is no error, so after a failed load only the
                // error text below is visible.
                if (error == null) CircularProgressIndicator()
            } else if (!l.enforced) {
                Text("成年用户不限制学习时长。注意劳逸结合。", style = MaterialTheme.typography.bodyMedium)
            } else {
                ListItem(headlineContent = { Text("夜间休息") }, trailingContent = { Text("${l.nightStart} 至 ${l.nightEnd}") })
                ListItem(
                    headlineContent = { Text("每日时长") },
                    supportingContent = { Text("最高允许 ${l.dailyMinutesMax} 分钟/天") },
                    trailingContent = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Steps of 10 with a floor of 0; for example 15 becomes 5, then 0.
                            TextButton(onClick = { draftMinutes = (draftMinutes - 10).coerceAtLeast(0) }) { Text("−") }
                            Text("$draftMinutes 分钟")
                            // Capped at dailyMinutesMax; with a cap of 60, a draft of 55 becomes
                            // 60, not 65.
                            TextButton(onClick = { draftMinutes = (draftMinutes + 10).coerceAtMost(l.dailyMinutesMax) }) { Text("+") }
                        }
                    },
                )
                // Integer division rounds the buffer down to whole hours, with at least 1; for
                // example 150 minutes shows 2, and 30 minutes shows 1.
                ListItem(
                    headlineContent = { Text("学习间隔提醒") },
                    supportingContent = { Text("滚动 7 天连续学习 ≥ ${(l.bufferMinutes / 60).coerceAtLeast(1)} 小时后，提醒休息 ${l.nudgeCooldownHours} 小时") },
                )
                Text(
                    "未成年人每日时长只能在默认值以内调低，22:00–06:00 夜间休息不能取消。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.secondary,
                )
                // Enabled only when no save is running and the draft differs from the value
                // captured in l when this button was composed.
                Button(
                    enabled = !busy && draftMinutes != l.dailyMinutes,
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    onClick = {
                        accessToken?.let { token ->
                            scope.launch {
                                // busy disables the button so a second tap cannot send another
                                // request while this one is running.
                                busy = true
                                // Both messages are cleared so only the result of this save is
                                // shown.
                                saveInfo = null
                                error = null
                                runCatching {
                                    withContext(Dispatchers.IO) {
                                        // The button is disabled when the draft equals the current
                                        // value, so here the draft is either lower or higher. Only
                                        // a lower value is sent; a higher draft is refused and
                                        // ends in the failure branch below.
                                        if (draftMinutes < l.dailyMinutes) api.lowerDailyMinutes(token, draftMinutes)
                                        else throw IllegalStateException("每日时长只能调低，不能调高。")
                                    }
                                }.onSuccess {
                                    // The server's reply becomes the new limits. If its
                                    // dailyMinutes equals the draft, the button disables again.
                                    limits = it
                                    saveInfo = "已保存。修改已写入规则记忆 RAG，几秒后生效。"
                                }.onFailure { e ->
                                    error = e.message ?: "保存失败"
                                    // A failed or refused save puts the draft back to the value it
                                    // had before, so the stepper matches the stored limit.
                                    draftMinutes = l.dailyMinutes
                                }
                                // Runs after both success and failure and re-enables the button.
                                busy = false
                            }
                        }
                    },
                ) { Text("保存") }
            }

            // The success and error lines sit below every branch, so they also show while limits
            // are still null.
            saveInfo?.let { Text(it, color = MaterialTheme.colorScheme.secondary) }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
