/*
 * Fetches a home layout document from the server and renders it as a grid: an optional companion
 * hero, a search row, an optional hint row and one cell per layout card. If the fetch fails, the
 * bundled fallback layout is shown instead. All screen state lives in HomeScreen as remembered
 * values. The reload, save and restore helpers receive setter and getter lambdas, launch
 * coroutines in the screen's scope, run network calls on the IO dispatcher and pass every
 * successful response through applyResponse. Edit mode works on separate visible and hidden draft
 * lists. Inbox, wrong-book and tool sub-screens replace the whole screen through early returns,
 * and the hero stats and today-tasks cards fetch their own data per access token.
 */
package com.elvevia.app.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvevia.app.R
import com.elvevia.app.companion.LearningPlanSummary
import com.elvevia.app.inbox.HomeInboxScreen
import com.elvevia.app.robot.RobotAvatar
import com.elvevia.app.robot.RobotMood
import com.elvevia.app.robot.RobotStore
import com.elvevia.app.session.Analytics
import com.elvevia.app.session.AppSession
import com.elvevia.app.ui.LocalWidthClass
import com.elvevia.app.ui.WidthClass
import com.elvevia.app.ui.theme.Brand
import com.elvevia.app.wrongbook.WrongBookScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * 首页：拉取服务端布局并渲染卡片网格，拉取失败时回退到内置布局。
 * 支持进入编辑态调整草稿、保存布局与恢复默认布局。
 */
@Composable
fun HomeScreen(
    session: AppSession,
    modifier: Modifier = Modifier,
    api: HomeLayoutApi = remember { HomeLayoutApi() },
) {
    // Null until the first reload finishes; while it is null and loading is true, only the spinner
    // is shown.
    var layout by remember { mutableStateOf<HomeLayoutDocument?>(null) }
    // Starts true so the first frame shows the spinner rather than an empty body.
    var loading by remember { mutableStateOf(true) }
    // True only while the bundled fallback is on screen; save and restore refuse to send a request
    // in that case.
    var usedFallback by remember { mutableStateOf(false) }
    // The state object is kept separately from its delegate so grid items can receive it and open
    // the inbox themselves.
    val inboxState = remember { mutableStateOf(false) }
    // Delegated alias used for reads and writes inside this function.
    var inbox by inboxState
    // 错题本子屏
    val wrongBookState = remember { mutableStateOf(false) }
    // Delegated alias of wrongBookState; HomeCardItem receives the state object itself.
    var wrongBook by wrongBookState
    // 当前打开的工具页（null 表示停留在首页）
    val toolState = remember { mutableStateOf<String?>(null) }
    // Setting this to a tool key such as "qa" or "plan" swaps the whole screen for HomeToolScreen.
    var tool by toolState
    // 编辑态
    var editing by remember { mutableStateOf(false) }
    // 编辑中的草稿：可见卡片与隐藏卡片
    val draftVisibleState = remember { mutableStateOf<List<HomeGridCard>>(emptyList()) }
    // Reset to the layout's grid by applyResponse, the fallback path and cancel; exiting without
    // cancel keeps it for the next edit.
    var draftVisible by draftVisibleState
    val draftHiddenState = remember { mutableStateOf<List<HomeGridCard>>(emptyList()) }
    // Emptied whenever a layout is applied; the list item handlers move cards between this state
    // and draftVisibleState.
    var draftHidden by draftHiddenState
    val bannerState = remember { mutableStateOf<String?>(null) }
    // Shown both as an error row in edit mode and as the grid's hint row.
    var banner by bannerState
    // True during a save or restore request; it disables every edit-mode button in the top bar.
    var saving by remember { mutableStateOf(false) }
    // reload, save and restore launch into this scope, so their requests outlive the
    // LaunchedEffect that starts them.
    val scope = rememberCoroutineScope()

    // Sub-screens are checked in a fixed order, inbox first, then wrong book, then tool, and each
    // returns before the layout effect is composed.
    if (inbox) {
        HomeInboxScreen(session = session, modifier = modifier, onBack = { inbox = false })
        // Returning here removes the LaunchedEffect below from composition; when the sub-screen
        // closes, the effect runs again and reloads the layout.
        return
    }
    if (wrongBook) {
        WrongBookScreen(session = session, onBack = { wrongBook = false }, modifier = modifier)
        return
    }
    tool?.let {
        HomeToolScreen(tool = it, session = session, onBack = { tool = null }, modifier = modifier)
        return
    }

    // accessToken 变化时重新拉取布局
    LaunchedEffect(session.accessToken) {
        // Only launches into the screen scope and returns at once; loading, layout, drafts and
        // banner are all updated from that coroutine.
        reload(scope, { loading = it }, api, session, { layout = it }, { usedFallback = it },
            { draftVisible = it }, { draftHidden = it }, { banner = it })
    }

    // The edit callbacks close over the delegated state, so each click reads the values current at
    // that moment.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            HomeTopBar(
                editing = editing,
                saving = saving,
                onEdit = { editing = true },
                onReset = {
                    restore(scope, { layout = it }, { usedFallback = it }, { banner = it },
                        { saving = it }, api, session, { layout }, { usedFallback },
                        { draftVisible = it }, { draftHidden = it }, { editing = it })
                },
                onExit = { editing = false; banner = null },
                onCancel = { draftVisible = layout?.slots?.grid ?: emptyList(); draftHidden = emptyList(); editing = false; banner = null },
                onSave = {
                    save(scope, { layout = it }, { usedFallback = it }, { banner = it },
                        { saving = it }, api, session, { layout }, { usedFallback },
                        draftVisibleState, draftHiddenState, { draftVisible = it }, { draftHidden = it },
                        { editing = it }, { loading = it })
                },
            )
        },
    ) { padding ->
        when {
            // The spinner appears only before any layout exists; a later reload keeps the current
            // grid or editor on screen.
            loading && layout == null -> Column(
                modifier = Modifier.fillMaxSize().padding(padding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator(modifier = Modifier.padding(32.dp))
            }
            // Edit mode is checked before the grid, so the draft lists replace the grid while
            // editing.
            editing -> LazyColumn(modifier = Modifier.padding(padding)) {
                item { editIntro() }
                banner?.let { item { ErrorText(it) } }
                // Visible rows are keyed by card id; each row gets both draft states so it can
                // move its card into the hidden list.
                items(draftVisible.size, KeyLambda({ _, c -> (c as HomeGridCard).id }, draftVisible), ContentTypeLambda(draftVisible)) { ListItemContent(this, it, draftVisible, draftVisibleState, draftHiddenState) }
                if (draftHidden.isNotEmpty()) {
                    item { draftNotice() }
                    // Hidden keys get an "h-" prefix so they cannot collide with visible keys in
                    // the same LazyColumn.
                    items(draftHidden.size, HiddenKeyLambda({ _, c -> "h-${(c as HomeGridCard).id}" }, draftHidden), HiddenContentTypeLambda(draftHidden)) { HiddenListItemContent(this, it, draftHidden, draftHiddenState, draftVisibleState) }
                }
            }
            layout != null -> {
                // The non-null assertion is needed because a delegated local cannot be smart-cast,
                // even after the null check above.
                val doc = layout!!
                val wide = LocalWidthClass.current != WidthClass.Compact
                // A Compact width class gives two columns, and every other width class gives four.
                val columns = if (wide) 4 else 2
                // Uses the brand page colour only when the theme surface is pure white; otherwise
                // it uses the theme background.
                val gridBg = if (MaterialTheme.colorScheme.surface == Color.White) Brand.pageBg
                    else MaterialTheme.colorScheme.background
                LazyVerticalGrid(
                    columns = GridCells.Fixed(columns),
                    modifier = Modifier.padding(padding).fillMaxSize().background(gridBg),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The companion hero is optional in the layout and always spans the full row
                    // when present.
                    doc.slots.companion?.let { c ->
                        item(key = "companion", span = { GridItemSpan(maxLineSpan) }) {
                            CompanionCardItem(this, c, session, toolState)
                        }
                    }
                    item(key = "search", span = { GridItemSpan(maxLineSpan) }) {
                        // The search section is always inserted, whether or not the layout came
                        // from the server.
                        SearchSectionItem(this, toolState)
                    }
                    // The hint row appears for the fallback layout even with no banner text, and
                    // for any banner otherwise.
                    if (usedFallback || banner != null) {
                        item(key = "hint", span = { GridItemSpan(maxLineSpan) }) { MessageTextItem(this, bannerState) }
                    }
                    // Card ids become lazy keys, so they must be unique within the grid.
                    for (card in doc.slots.grid) {
                        item(
                            key = card.id,
                            span = {
                                val wantsWide = card.size == "L"
                                GridItemSpan(if (wantsWide) minOf(2, maxLineSpan) else 1)
                            },
                        ) {
                            // Cards receive the navigation states directly, so a tap can open a
                            // sub-screen without going through callbacks here.
                            HomeCardItem(this, card, session, inboxState, wrongBookState, toolState)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows only "编辑" outside edit mode; in edit mode it shows collapse, restore, cancel and save, all
 * disabled while saving.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HomeTopBar(
    editing: Boolean,
    saving: Boolean,
    onEdit: () -> Unit,
    onReset: () -> Unit,
    onExit: () -> Unit,
    onCancel: () -> Unit,
    onSave: () -> Unit,
) {
    TopAppBar(
        title = {},
        navigationIcon = { if (editing) TextButton(onClick = onExit, enabled = !saving) { Text("‹ 收起") } },
        actions = {
            if (!editing) TextButton(onClick = onEdit) { Text("编辑") }
            else {
                // Restore and save both check `saving` through `enabled`, so a second tap cannot
                // start an overlapping request.
                TextButton(onClick = onReset, enabled = !saving) { Text("恢复默认") }
                TextButton(onClick = onCancel, enabled = !saving) { Text("取消") }
                // The label switches to the in-progress text while the request runs.
                TextButton(onClick = onSave, enabled = !saving) { Text(if (saving) "保存中…" else "保存") }
            }
        },
    )
}

/**
 * Heading row at the top of the edit list.
 */
@Composable
private fun editIntro() {
    Text("调整卡片顺序、隐藏或显示卡片，保存后首页生效", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
}

/**
 * Section title shown above the hidden cards, only when at least one card is hidden.
 */
@Composable
private fun draftNotice() {
    Text("已隐藏的卡片", Modifier.padding(start = 16.dp, top = 16.dp), fontWeight = FontWeight.Bold)
}

/**
 * Fetches the layout off the main thread and applies it; on any failure it installs the bundled
 * fallback and a banner instead.
 */
private fun reload(
    scope: CoroutineScope,
    setLoading: (Boolean) -> Unit,
    api: HomeLayoutApi,
    session: AppSession,
    setLayout: (HomeLayoutDocument?) -> Unit,
    setUsedFallback: (Boolean) -> Unit,
    setDraftVisible: (List<HomeGridCard>) -> Unit,
    setDraftHidden: (List<HomeGridCard>) -> Unit,
    setBanner: (String?) -> Unit,
) {
    scope.launch {
        // Set inside the coroutine, so the spinner shows only when no layout exists yet.
        setLoading(true)
        // 拉取失败时回退到内置布局并提示
        runCatching { withContext(Dispatchers.IO) { reloadHomeLayout(api, session) } }
            .onSuccess { response -> applyResponse(setLayout, setUsedFallback, setDraftVisible, setDraftHidden, setBanner, response) }
            .onFailure {
                // Failure resets the drafts to the fallback grid and marks usedFallback, which
                // later blocks save and restore.
                val fallback = HomeLayoutDocument.bundledFallback()
                setLayout(fallback)
                setUsedFallback(true)
                setDraftVisible(fallback.slots.grid)
                setDraftHidden(emptyList())
                setBanner("首页配置暂不可用")
            }
        // Runs after either branch, so loading always returns to false.
        setLoading(false)
    }
}

/**
 * The single place a server response becomes screen state: it replaces the layout, resets both
 * drafts to the new grid and clears the fallback flag and banner.
 */
private fun applyResponse(
    setLayout: (HomeLayoutDocument?) -> Unit,
    setUsedFallback: (Boolean) -> Unit,
    setDraftVisible: (List<HomeGridCard>) -> Unit,
    setDraftHidden: (List<HomeGridCard>) -> Unit,
    setBanner: (String?) -> Unit,
    response: HomeLayoutResponse,
) {
    setLayout(response.layout)
    setUsedFallback(false)
    setDraftVisible(response.layout.slots.grid)
    setDraftHidden(emptyList())
    setBanner(null)
}

/**
 * Sends the current draft together with the revision of the layout it was based on; success
 * applies the returned layout and leaves edit mode.
 */
private fun save(
    scope: CoroutineScope,
    setLayout: (HomeLayoutDocument?) -> Unit,
    setUsedFallback: (Boolean) -> Unit,
    setBanner: (String?) -> Unit,
    setSaving: (Boolean) -> Unit,
    api: HomeLayoutApi,
    session: AppSession,
    getLayout: () -> HomeLayoutDocument?,
    getUsedFallback: () -> Boolean,
    draftVisible: MutableState<List<HomeGridCard>>,
    draftHidden: MutableState<List<HomeGridCard>>,
    setDraftVisible: (List<HomeGridCard>) -> Unit,
    setDraftHidden: (List<HomeGridCard>) -> Unit,
    setEditing: (Boolean) -> Unit,
    setLoading: (Boolean) -> Unit,
) {
    // With no layout loaded yet, the click is ignored silently.
    val rev = getLayout()?.revision ?: return
    // A fallback layout has no server state to overwrite, so only a banner is shown.
    if (getUsedFallback()) { setBanner("离线默认布局不能保存"); return }
    // The revision is captured before launching, so the request carries the revision seen at click
    // time.
    scope.launch {
        setSaving(true)
        // The draft states are read when the request is built, so edits made after the click are
        // not sent.
        runCatching { withContext(Dispatchers.IO) { saveOverrides(api, rev, session, draftVisible, draftHidden) } }
            .onSuccess { response ->
                applyResponse(setLayout, setUsedFallback, setDraftVisible, setDraftHidden, setBanner, response)
                // Edit mode ends only after the response is applied, so the grid shows the saved
                // order.
                setEditing(false)
            }
            .onFailure { e ->
                setBanner(e.message)
                // 409 冲突：重新拉取布局并退出编辑
                if (e is HomeLayoutApiException && e.httpCode == 409) {
                    // A 409 reloads and leaves edit mode; the banner set just above stays until
                    // the reload applies a layout, and the unsent draft is replaced.
                    reload(scope, setLoading, api, session, setLayout, setUsedFallback, setDraftVisible, setDraftHidden, setBanner)
                    // Other failures keep edit mode and the draft so the user can retry.
                    setEditing(false)
                }
            }
        // Cleared right after launching the reload on 409, without waiting for it to finish.
        setSaving(false)
    }
}

/**
 * Asks the server to drop its overrides at the current revision; it has the same preconditions as
 * save but no special handling for 409.
 */
private fun restore(
    scope: CoroutineScope,
    setLayout: (HomeLayoutDocument?) -> Unit,
    setUsedFallback: (Boolean) -> Unit,
    setBanner: (String?) -> Unit,
    setSaving: (Boolean) -> Unit,
    api: HomeLayoutApi,
    session: AppSession,
    getLayout: () -> HomeLayoutDocument?,
    getUsedFallback: () -> Boolean,
    setDraftVisible: (List<HomeGridCard>) -> Unit,
    setDraftHidden: (List<HomeGridCard>) -> Unit,
    setEditing: (Boolean) -> Unit,
) {
    // As in save, no layout means nothing happens.
    val rev = getLayout()?.revision ?: return
    // Needs a revision from a real server layout, so the fallback is refused with a banner.
    if (getUsedFallback()) { setBanner("请先成功拉取服务端布局"); return }
    scope.launch {
        setSaving(true)
        // The drafts are not sent; only the revision goes with the restore request.
        runCatching { withContext(Dispatchers.IO) { restoreOverrides(api, rev, session) } }
            .onSuccess { response ->
                applyResponse(setLayout, setUsedFallback,
                    setDraftVisible, setDraftHidden, setBanner, response)
                // Success applies the default layout and exits editing; on failure, edit mode and
                // the draft stay.
                setEditing(false)
            }
            .onFailure { e -> setBanner(e.message) }
        // Runs after both outcomes, so the buttons are enabled again.
        setSaving(false)
    }
}

// ── CompanionCard（AI 学习伙伴）─────────────────────────────────────────

@Composable
internal fun CompanionCard(slot: HomeCompanionSlot, session: AppSession, onClick: () -> Unit) {
    // Uses the "greeting" prop only when it is a JSON primitive with content; an object, array,
    // JSON null or missing key gives the default text.
    val greeting = (slot.props?.get("greeting") as? JsonPrimitive)?.contentOrNull ?: "今天想学点什么？"
    // Shadow comes before clip so it is drawn outside the rounded shape; clickable comes after
    // clip so the ripple stays inside it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(elevation = 14.dp, shape = RoundedCornerShape(24.dp))
            .clip(RoundedCornerShape(24.dp))
            .background(Brand.heroGradient)
            .clickable(onClick = onClick),
    ) {
        // 右上角浅色光晕
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = 40.dp, y = (-30).dp)
                .size(140.dp)
                .clip(CircleShape)
                .background(Brand.mint.copy(alpha = 0.22f)),
        )
        // The halo box is offset past the top-right corner, and the parent clip cuts it to a
        // partial circle.
        Row(
            modifier = Modifier.padding(18.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // AI 伙伴头像
            val preset = RobotStore.catalog.robotFor("home")
            // The avatar robot comes from the store catalog entry for "home", and the same preset
            // supplies the name in the label.
            RobotAvatar(robot = preset, mood = RobotMood.Waving, size = 76.dp)
            // Weight gives the text column all the width the avatar leaves.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    "${preset.name} · 你的 AI 学习伙伴",
                    color = Brand.mint,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The greeting comes from the layout props; every other string on the card is
                // fixed.
                Text(greeting, color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
                Text(
                    "我是 AI，会先给思路，陪你一步步把题弄懂",
                    color = Color.White.copy(alpha = 0.80f),
                    fontSize = 12.sp,
                )
                // Renders nothing until weekly stats arrive, so the card height can grow after the
                // fetch.
                HeroStatsRow(session)
                // Styled as a pill button but not clickable itself; the tap is handled by the
                // whole card.
                Text(
                    "和伙伴聊聊 →",
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .clip(CircleShape)
                        .background(Color.White)
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    color = Brand.navy,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

// ── 首页卡片渲染 ─────────────────────────────────────────────────────────

@Composable
internal fun HomeCard(
    card: HomeGridCard,
    modifier: Modifier = Modifier,
    onInbox: () -> Unit,
    onWrongBook: () -> Unit,
    onTool: (String) -> Unit,
    session: AppSession,
) {
    // Shared card chrome: shadow, then clip, then surface background, so every card type has the
    // same rounded elevated look.
    val cardStyle = modifier
        .fillMaxWidth()
        .shadow(elevation = 6.dp, shape = RoundedCornerShape(20.dp))
        .clip(RoundedCornerShape(20.dp))
        .background(MaterialTheme.colorScheme.surface)
    // Dispatches on the card type string; unknown types get a non-clickable placeholder.
    when (card.type) {
        "QuickQA" -> Box(modifier = cardStyle.clickable { onTool("qa") }) {
            // The quick Q&A card opens the "qa" tool.
            CardBody(R.drawable.img_icon_hint, card.title, "先给思路，再一步步提示")
        }
        "ToolDock" -> Box(modifier = cardStyle) {
            // 工具入口，每行 4 个
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Each entry is a tool key, a label and an icon.
                val tools = listOf(
                    Triple("photo", "拍照识题", R.drawable.img_icon_photo),
                    Triple("plan", "学习计划", R.drawable.img_icon_plan),
                    Triple("video", "讲解视频", R.drawable.img_icon_video),
                    Triple("report", "学情报告", R.drawable.img_icon_report),
                    Triple("wrong", "错题本", R.drawable.img_icon_wrong),
                    Triple("bank", "题库练习", R.drawable.img_icon_path),
                    Triple("qa", "问伙伴", R.drawable.img_icon_buddy),
                    Triple("inbox", "学习通知", R.drawable.img_icon_clock),
                )
                // With eight entries this gives two full rows; a shorter last row would stretch
                // its cells, for example six tools gives a second row of two half-width cells.
                for (row in tools.chunked(4)) {
                    // Top alignment keeps icons level when labels differ in height.
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        for ((key, label, icon) in row) {
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .clip(RoundedCornerShape(14.dp))
                                    .clickable {
                                        // Tracked before navigating, for every tool tap.
                                        Analytics.track("home_tool_click", mapOf("tool" to key))
                                        // "wrong" and "inbox" open their own sub-screens; every
                                        // other key becomes the open tool.
                                        if (key == "wrong") onWrongBook() else if (key == "inbox") onInbox() else onTool(key)
                                    }
                                    .padding(6.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                // Label doubles as the icon's content description.
                                Image(
                                    painter = painterResource(icon),
                                    contentDescription = label,
                                    modifier = Modifier.size(52.dp).clip(RoundedCornerShape(16.dp)),
                                )
                                Text(label, color = MaterialTheme.colorScheme.onSurface, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }
        "TodayTasks" -> Box(modifier = cardStyle.clickable { onTool("plan") }) {
            // The text body takes the remaining width, and the path image stays fixed at the end.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Box(modifier = Modifier.weight(1f)) {
                    // This body fetches its own plan data each time the access token changes.
                    TodayTasksCardBody(session, card.title)
                }
                Image(
                    painter = painterResource(R.drawable.img_icon_path),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 16.dp)
                        .size(72.dp)
                        .clip(RoundedCornerShape(18.dp)),
                )
            }
        }
        "Inbox" -> Box(modifier = cardStyle.clickable { onInbox() }) {
            // Opens the inbox sub-screen directly rather than a tool.
            CardBody(R.drawable.img_icon_clock, card.title, "内容就绪、学习提醒都在这里")
        }
        "WrongBook" -> Box(modifier = cardStyle.clickable { onWrongBook() }) {
            // Opens the wrong-book sub-screen.
            CardBody(R.drawable.img_icon_wrong, card.title, "复习错题，练同类变式题")
        }
        else -> Box(modifier = cardStyle) {
            // 未知卡片类型的降级展示
            CardBody(R.drawable.img_icon_shield, card.title, "升级到新版本后可用")
        }
    }
}

/**
 * Common icon, title and subtitle layout used by the simple card types.
 */
@Composable
private fun CardBody(icon: Int, title: String, subtitle: String) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(56.dp).clip(RoundedCornerShape(16.dp)),
        )
        Text(
            title,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        // The subtitle is capped at two lines so cards in a row keep a similar height.
        Text(
            subtitle,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            maxLines = 2,
        )
    }
}

// ── 伙伴卡的本周数据与今日学习卡 ─────────────────────────────────────────

/** 学情报告的本周数据；未登录或拉取失败时不显示。 */
@Composable
private fun HeroStatsRow(session: AppSession) {
    // Null until the report arrives; also stays null on failure, which hides the row.
    var week by remember { mutableStateOf<ReportWeek?>(null) }
    LaunchedEffect(session.accessToken) {
        // With no token, no request is made and the row stays hidden.
        val token = session.accessToken ?: return@LaunchedEffect
        // A new API instance is created for each fetch; any exception is caught by runCatching and
        // turned into null.
        week = runCatching { withContext(Dispatchers.IO) { HomeToolsApi().studyReport(token).week } }.getOrNull()
    }
    // The early return renders nothing rather than placeholders.
    val w = week ?: return
    Row(modifier = Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        // Null correct rate shows "—"; a value of 85 shows "85%".
        for ((value, label) in listOf(
            "${w.attempts}" to "本周做题",
            (w.correctRate?.let { "$it%" } ?: "—") to "正确率",
            "${w.activeDays}" to "活跃天数",
        )) {
            // Each stat is a bold value above a faded label.
            Column {
                Text(value, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(label, color = Color.White.copy(alpha = 0.7f), fontSize = 11.sp)
            }
        }
    }
}

/** 学习计划的当前课；还没有学习路径时提示去「学习」开始。 */
@Composable
private fun TodayTasksCardBody(session: AppSession, title: String) {
    // Null before the fetch finishes, with no token, or after a failed fetch; all three show the
    // same prompt.
    var plan by remember { mutableStateOf<LearningPlanSummary?>(null) }
    LaunchedEffect(session.accessToken) {
        // A missing token skips the fetch, so the prompt text is shown.
        val token = session.accessToken ?: return@LaunchedEffect
        // Errors are caught by runCatching and leave plan null.
        plan = runCatching { withContext(Dispatchers.IO) { HomeToolsApi().learningPlan(token) } }.getOrNull()
    }
    // Copied to locals so the branches below can smart-cast them.
    val p = plan
    val current = p?.current
    // Title always shows; only the second line depends on the plan.
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(
            when {
                // With current order 3, completed 2 and total 10, the middle branch reads "今日：第 3
                // 课 · name（已完成 2/10）"; a missing kpName leaves the name empty.
                p == null -> "还没有学习路径，去「学习」选一章开始吧"
                // A plan with no current lesson falls to the last branch and shows the all-done
                // message with the total.
                current != null -> "今日：第 ${current.order} 课 · ${current.kpName.orEmpty()}（已完成 ${p.completed}/${p.total}）"
                else -> "已完成全部 ${p.total} 课"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
    }
}
