/*
 * Shows the inbox: a summary, a category filter and the message list, with a detail view and
 * action routes layered over them. Messages load on entry and whenever the access token changes.
 * Loading and marking read go through InboxApi on the IO dispatcher and write back into
 * MutableState holders owned by HomeInboxScreen. When selected is set, its detail replaces the
 * list, and the message kind's style supplies the label, icon, colour and optional action. An
 * action route starting with native/ opens NativeRoute; any other value opens HomeToolScreen with
 * that value as the tool key.
 */
package com.elvevia.app.inbox

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvevia.app.home.HomeToolScreen
import com.elvevia.app.session.AppSession
import com.elvevia.app.settings.NativeRoute
import com.elvevia.app.ui.theme.Brand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 消息中心：摘要、分类胶囊、消息列表；点开一条即标记已读，消息带动作时可跳转。 */
@Composable
fun HomeInboxScreen(session: AppSession, modifier: Modifier = Modifier, onBack: (() -> Unit)? = null) {
    val api = remember { InboxApi() }
    val scope = rememberCoroutineScope()
    val messages = remember { mutableStateOf<List<InboxMessage>>(emptyList()) }
    // Starts true so the empty-state item stays hidden until the first load finishes. With no
    // token it stays true, since the reload returns early.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val category = remember { mutableStateOf(InboxCategory.All) }
    val selected = remember { mutableStateOf<InboxMessage?>(null) }
    // 消息动作打开的页面（native/ 路由或首页工具 key）
    val route = remember { mutableStateOf<String?>(null) }
    // Keyed on the token: a new token reloads, and a null token leaves the current list as it is.
    LaunchedEffect(session.accessToken) {
        homeInboxScreenReload(session = session, scope = scope, loadingState = loading, api = api,
            messagesState = messages, errorState = error)
    }

    // While a message is open, the list is not composed at all. Back from the detail clears
    // selected; back from a route clears only route, which returns to the detail.
    val open = selected.value
    if (open != null) {
        val style = styleOf(open.kind)
        when (val r = route.value) {
            null -> InboxMessageDetail(open, style, modifier, { selected.value = null }) { route.value = style.target }
            else -> if (r.startsWith("native/")) {
                // NativeRoute can pass a new route string back, which replaces route and may
                // switch to HomeToolScreen when it lacks the native/ prefix.
                NativeRoute(r, session.accessToken, { route.value = it }, { route.value = null }, modifier, session)
            } else {
                HomeToolScreen(tool = r, session = session, onBack = { route.value = null }, modifier = modifier)
            }
        }
        return
    }
    // Unread counts the whole list, not only the current category.
    val unread = messages.value.count { !it.read }
    // The All category keeps every message; any other category keeps only messages whose kind's
    // style maps to it. With five messages of which two map to the chosen category, rows has two
    // entries.
    val rows = messages.value.filter { category.value == InboxCategory.All || styleOf(it.kind).category == category.value }
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = { HomeInboxTopBar(onBack, unread, session, scope, api, messages)() },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { HomeInboxSummaryItem(unread, messages)(this) }
            item { HomeInboxCategoryRow(unread, messages, category)(this) }
            error.value?.let { e -> item { InboxErrorTextContent(e)(this) } }
            // The empty state needs no rows and a finished load, so it stays hidden during a
            // fetch. Under a category filter it can appear while other categories still hold
            // messages.
            if (rows.isEmpty() && !loading.value) {
                item { InboxEmptyStateContent(session, scope, api, category, loading, messages, error)(this) }
            }
            // The key lambda reads each row's id, so a row's key follows its message when the
            // filter or list changes.
            items(
                rows.size,
                key = InboxItemKeyLookup({ (it as InboxMessage).id }, rows),
                contentType = InboxItemContentTypeLookup(InboxItemsDefaultContentType, rows),
            ) { InboxItemContent(rows, session, scope, api, selected, messages)(this, it) }
        }
    }
}

/** 拉取最近的站内信，写回列表、加载与错误状态。 */
internal fun homeInboxScreenReload(
    session: AppSession,
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    api: InboxApi,
    messagesState: MutableState<List<InboxMessage>>,
    errorState: MutableState<String?>,
) {
    // Without a token nothing is launched and loading keeps its previous value.
    val token = session.accessToken ?: return
    // The reply is written back on the main thread, whichever thread the request resumes on, so
    // the screen and its list recompose from the same load.
    scope.launch(Dispatchers.Main.immediate) {
        // Set before the request so the empty state stays hidden while a reload runs.
        loadingState.value = true
        // Success replaces the whole list and clears the error; failure keeps the old list and
        // sets a message, with a fallback when the exception has none.
        runCatching { withContext(Dispatchers.IO) { reloadRequest(api, token) } }
            .onSuccess { messagesState.value = it; errorState.value = null }
            .onFailure { errorState.value = it.message ?: "拉取站内信失败" }
        loadingState.value = false
    }
}

/** 标记已读：服务端成功后把这些 id 在本地列表里置为已读。 */
internal fun homeInboxScreenMarkRead(
    session: AppSession,
    scope: CoroutineScope,
    messagesState: MutableState<List<InboxMessage>>,
    api: InboxApi,
    ids: List<Long>,
) {
    val token = session.accessToken ?: return
    scope.launch(Dispatchers.Main.immediate) {
        // The local list changes only after the server call succeeds; on failure nothing changes.
        // The map runs over the list as it is when the call completes, so a list reloaded
        // meanwhile is the one updated. For ids [4, 5], only those two entries get read = true.
        runCatching { withContext(Dispatchers.IO) { markReadRequest(api, token, ids) } }
            .onSuccess { messagesState.value = messagesState.value.map { if (it.id in ids) it.copy(read = true) else it } }
    }
}

/**
 * The headline switches to the no-unread text at zero; 2 unread of 10 shows 2 条未读 and 共 10 条通知.
 */
@Composable
internal fun SummaryCard(unread: Int, total: Int) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Brand.heroGradient).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(if (unread > 0) "$unread 条未读" else "没有未读通知", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        Text("共 $total 条通知", color = Brand.mint, fontSize = 13.sp)
    }
}

/**
 * Unread rows get a bold title and a small dot at the end, and the body is cut to one line with an
 * ellipsis. The icon and its tint come from the kind's style, and the circle behind the icon uses
 * that colour at 15% alpha.
 */
@Composable
internal fun InboxRow(msg: InboxMessage, onClick: () -> Unit) {
    val style = styleOf(msg.kind)
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick).padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(40.dp).clip(CircleShape).background(style.color.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
            Icon(style.icon, contentDescription = style.label, tint = style.color)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(msg.title, fontSize = 15.sp, fontWeight = if (msg.read) FontWeight.Normal else FontWeight.Bold)
            Text(msg.body, color = Brand.textSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${style.label} · ${msg.createdAt.orEmpty()}", color = Brand.textSecondary, fontSize = 11.sp)
        }
        if (!msg.read) Box(Modifier.size(8.dp).clip(CircleShape).background(Color(0xFFE04F4F)))
    }
}

/**
 * Full-screen detail with a back button, the title, the label and time, and the full body. The
 * action button appears only when the style has an actionTitle; onAction is what sets route in
 * HomeInboxScreen.
 */
@Composable
private fun InboxMessageDetail(msg: InboxMessage, style: KindStyle, modifier: Modifier, onBack: () -> Unit, onAction: () -> Unit) {
    Column(modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        HomeInboxBackButton(onBack)()
        Text(msg.title, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("${style.label} · ${msg.createdAt.orEmpty()}", color = Brand.textSecondary, fontSize = 12.sp)
        Text(msg.body, fontSize = 15.sp)
        style.actionTitle?.let { Button(onClick = onAction) { Text(it) } }
    }
}
