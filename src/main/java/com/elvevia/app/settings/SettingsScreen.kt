/*
 * Renders a server-driven settings page: it fetches the page structure and pref overrides for
 * pageId, and falls back to a bundled page if the fetch fails. The root page shows a profile
 * header and quick actions, then every page shows its sections. Local state picks one of three
 * views: a native sub-route drawn by NativeRoute, a nested settings page drawn by calling this
 * screen again, or the page itself, and the back key closes them in that order. Section items
 * receive the MutableState holders themselves, so they can change prefs, the message, the route,
 * the nested page or the logout confirmation directly. Each row is drawn by SettingsRow according
 * to its type, with an icon and colour chosen by keyword matching.
 */
package com.elvevia.app.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ChildCare
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elvevia.app.onboarding.LearningProfile
import com.elvevia.app.onboarding.LearningProfileApi
import com.elvevia.app.session.AppSession
import com.elvevia.app.ui.theme.Brand

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

/**
 * 动态设置页：按 [pageId] 拉取页结构，按 sections/items 渲染；拉取失败时用本地 bundled 页兜底。
 * 退出登录前弹二次确认 AlertDialog。
 *
 * @param pageId "settings_root"（默认）或二级页 id，见 [SettingsApi.fetchPage]。
 */
@Composable
fun SettingsScreen(
    modifier: Modifier = Modifier,
    pageId: String = "settings_root",
    accessToken: String? = null,
    onLogout: () -> Unit = {},
    onPrefChanged: (key: String, value: Boolean) -> Unit = { _, _ -> },
    api: SettingsApi = SettingsApi(),
    session: AppSession? = null,
    onBack: (() -> Unit)? = null,
) {
    /** 拉到的页结构（null=加载中） */
    var page by remember { mutableStateOf<SettingsPageDocument?>(null) }
    /** 服务端 pref 覆盖 */
    val prefsState = remember { mutableStateOf<Map<String, JsonElement>>(emptyMap()) }
    // Each state below keeps its holder in a separate val next to the delegated var, because
    // SettingsSectionItems needs the holders themselves to write them, while this function reads
    // and writes through the var.
    var prefs by prefsState
    var loading by remember { mutableStateOf(true) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    /** 原生子路由（非 null 时整页交给 NativeRoute） */
    val nativeTargetState = remember { mutableStateOf<String?>(null) }
    var nativeTarget by nativeTargetState
    /** 二级设置页 id（非 null 时递归渲染该页） */
    val subPageState = remember { mutableStateOf<String?>(null) }
    var settingsSubPage by subPageState
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    /** 退出登录二次确认开关：确认后才调 onLogout */
    val pendingLogoutState = remember { mutableStateOf(false) }
    var pendingLogout by pendingLogoutState

    // Section items open this dialog by setting the confirmLogout holder. Dismissing or cancelling
    // only clears the flag, so onLogout runs only from the confirm button.
    if (pendingLogout) {
        AlertDialog(
            onDismissRequest = { pendingLogout = false },
            confirmButton = {
                TextButton(onClick = {
                    pendingLogout = false
                    onLogout()
                }) { Text("确认退出") }
            },
            dismissButton = {
                TextButton(onClick = { pendingLogout = false }) { Text("取消") }
            },
            title = { Text("确认退出登录吗？") },
        )
    }

    // 返回键：先关原生子路由，再关二级页，最后交给外部 onBack
    BackHandler(enabled = nativeTarget != null || settingsSubPage != null || onBack != null) {
        // The native route covers whatever settings page is underneath, so it is closed first and
        // the nested page is still there afterwards. The handler is enabled only when one of these
        // states is set or onBack exists, so otherwise the system handles back.
        when {
            nativeTarget != null -> nativeTarget = null
            settingsSubPage != null -> settingsSubPage = null
            else -> onBack?.invoke()
        }
    }

    // 原生子路由：非 null 时整页交给 NativeRoute
    if (nativeTarget != null) {
        // Route changes inside the native screen go through onRouteChanged. The early return skips
        // the fetch effect and the Scaffold, so the effect leaves composition and starts again
        // when the route is cleared. The page and prefs, remembered above the return, stay and are
        // shown while the page is fetched again.
        NativeRoute(
            route = nativeTarget!!,
            accessToken = accessToken,
            onRouteChanged = { nativeTarget = it },
            onBack = { nativeTarget = null },
            modifier = modifier,
            session = session,
        )
        return
    }

    // 二级设置页：递归渲染，返回时清空
    val subPg = settingsSubPage
    if (subPg != null) {
        // The nested screen has its own remembered state and its own fetch, and it shares this
        // screen's api, session and callbacks. Its onBack clears subPageState here. Because onBack
        // is non-null, its BackHandler is enabled, and being composed later it takes back presses
        // before this one.
        SettingsScreen(
            modifier = modifier,
            pageId = subPg,
            accessToken = accessToken,
            onLogout = onLogout,
            onPrefChanged = onPrefChanged,
            api = api,
            session = session,
            onBack = { settingsSubPage = null },
        )
        return
    }

    // Keyed on pageId and accessToken, so changing either cancels the running fetch and starts a
    // new one. Setting loading does not clear page, so a refetch keeps showing the old page
    // instead of the spinner.
    LaunchedEffect(pageId, accessToken) {
        loading = true
        // runCatching also catches coroutine cancellation, which is why the failure branch
        // rethrows CancellationException. Without that, leaving the screen would write the
        // fallback page and its message.
        runCatching { api.fetchPage(pageId, accessToken) }
            .onSuccess { res ->
                page = res.page
                prefs = res.prefs
                // 把服务端 dark_mode 覆盖推给外部主题
                res.prefs["pref.dark_mode"]?.let { e -> e.asBooleanOrNull()?.let { onPrefChanged("pref.dark_mode", it) } }
                error = null
            }
            .onFailure {
                if (it is CancellationException) throw it
                // 兜底：接口不可达时使用本地 bundled 设置页
                page = SettingsPageDocument.bundledFallback(pageId)
                prefs = emptyMap()
                error = "配置暂不可用，已使用本地默认设置页"
            }
        // This runs after success or fallback alike. It does not run on cancellation, because the
        // rethrow leaves the block.
        loading = false
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            SettingsTopBar(page, onBack)
        },
    ) { padding ->
        when {
            // The spinner shows only while there is no page yet. Once a page exists, a later
            // reload keeps it on screen.
            loading && page == null -> Column(
                modifier = Modifier.fillMaxSize().padding(padding),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) { CircularProgressIndicator(modifier = Modifier.padding(32.dp)) }

            page != null -> {
                val doc = page!!
                LazyColumn(
                    modifier = Modifier
                        .padding(padding)
                        .fillMaxSize()
                        .background(settingsBg()),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Only the root page gets the header and quick actions. Nested pages show just
                    // the message and their sections. A quick action sets nativeTarget, the same
                    // as a native route opened from a row.
                    if (pageId == "settings_root") {
                        item { ProfileHeader(accessToken) }
                        item { QuickActions(onRoute = { nativeTarget = it }) }
                    }
                    // The text may be the fallback notice or a message written by a section item
                    // through the message holder. Setting it to null removes this item.
                    error?.let { err ->
                        item {
                            Text(
                                err,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(16.dp),
                            )
                        }
                    }

                    for (section in doc.sections) {
                        // Section ids are used as LazyColumn keys, and LazyColumn rejects
                        // duplicate keys, so ids must be unique within a page.
                        // SettingsSectionItems returns a block, which is then invoked with this
                        // item scope.
                        item(key = "sec-${section.id}") {
                            SettingsSectionItems(
                                section = section,
                                onPrefChanged = onPrefChanged,
                                scope = scope,
                                api = api,
                                accessToken = accessToken,
                                context = ctx,
                                prefs = prefsState,
                                message = errorState,
                                nativeRoute = nativeTargetState,
                                nestedPageId = subPageState,
                                confirmLogout = pendingLogoutState,
                            )(this)
                        }
                    }

                    // Extra space after the last section so it does not end flush with the bottom
                    // edge.
                    item { Spacer(Modifier.height(24.dp)) }
                }
            }
        }
    }
}

/** 顶栏：页标题（未加载时为「设置」），有 onBack 时带返回键。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SettingsTopBar(page: SettingsPageDocument?, onBack: (() -> Unit)?) {
    // Before the page loads the title is "设置". The back arrow appears only when there is an onBack
    // callback, which a nested page always gets from its parent.
    TopAppBar(
        title = { Text(page?.title ?: "设置", fontWeight = FontWeight.Bold) },
        navigationIcon = {
            if (onBack != null) IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
        },
    )
}

/** 页背景：主题 surface 为纯白时用 Brand.pageBg，否则用主题 background。 */
@Composable
private fun settingsBg(): Color =
    if (MaterialTheme.colorScheme.surface == Color.White) Brand.pageBg else MaterialTheme.colorScheme.background

/**
 * Loads the learning profile on the IO dispatcher, once for each token. With a null token no
 * request is made. A failed request leaves profile null, so the header shows the default nickname
 * and the prompt line.
 */
@Composable
private fun ProfileHeader(accessToken: String?) {
    var profile by remember { mutableStateOf<LearningProfile?>(null) }
    LaunchedEffect(accessToken) {
        val token = accessToken ?: return@LaunchedEffect
        profile = runCatching { withContext(Dispatchers.IO) { LearningProfileApi().get(token) } }.getOrNull()
    }
    // A blank nickname counts as missing, just like a null one.
    val nickname = profile?.nickname?.takeIf { it.isNotBlank() } ?: "德学宝同学"
    // Index 0 is an empty placeholder so grades 1 to 12 index directly, for example grade 7 gives
    // "初一". Grades outside 1..12 add no label.
    val gradeLabels = listOf("", "一年级", "二年级", "三年级", "四年级", "五年级", "六年级", "初一", "初二", "初三", "高一", "高二", "高三")
    // Blank names are dropped and a province equal to its city is shown once. For example,
    // province "A" and city "B" give "A · B", while "A" and "A" give just "A".
    val region = listOfNotNull(profile?.province, profile?.city).filter { it.isNotBlank() }.distinct()
    val meta = buildList {
        profile?.grade?.takeIf { it in 1..12 }?.let { add(gradeLabels[it]) }
        if (region.isNotEmpty()) add(region.joinToString(" · "))
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(12.dp, RoundedCornerShape(24.dp))
            .clip(RoundedCornerShape(24.dp))
            .background(Brand.heroGradient),
    ) {
        // A decorative circle pushed 60dp past the top-right corner. The parent's clip cuts it to
        // a quarter-like arc.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = 60.dp, y = (-60).dp)
                .size(180.dp)
                .clip(CircleShape)
                .background(Brand.mint.copy(alpha = 0.18f)),
        )
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                Box(
                    modifier = Modifier
                        .size(66.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.2f))
                        .border(2.dp, Brand.mint.copy(alpha = 0.8f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // The avatar is the first character of the nickname, or of the default
                    // nickname when none is set.
                    Text(nickname.take(1), fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, color = Color.White)
                }
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(text = nickname, fontSize = 21.sp, fontWeight = FontWeight.ExtraBold, color = Color.White)
                    // With no grade and no region, a prompt to fill in the profile takes the place
                    // of the chips.
                    if (meta.isEmpty()) {
                        Text("完善学习资料，推荐更准", fontSize = 13.sp, color = Color.White.copy(alpha = 0.8f))
                    } else {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            meta.forEach { label ->
                                Text(
                                    text = label,
                                    modifier = Modifier
                                        .clip(CircleShape)
                                        .background(Color.White.copy(alpha = 0.16f))
                                        .padding(horizontal = 8.dp, vertical = 3.dp),
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    color = Color.White,
                                )
                            }
                        }
                    }
                }
            }
            // The footer line switches to a daily-goal text only when the profile has
            // dailyMinutes.
            val minutes = profile?.dailyMinutes
            Text(
                text = if (minutes == null) "✦ 会员、隐私、学习记录都在这里管理" else "✦ 每日目标 ${minutes} 分钟 · 坚持就是进步",
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                color = Brand.mint,
            )
        }
    }
}

/**
 * Four fixed shortcuts, each with equal weight so they split the row evenly. A tap passes the
 * native/... route to onRoute, and the caller stores it as the native target.
 */
@Composable
private fun QuickActions(onRoute: (String) -> Unit) {
    val actions = listOf(
        Triple("native/inbox", Icons.Filled.NotificationsActive, "学习通知") to Brand.teal,
        Triple("native/wrong-book", Icons.Filled.Bookmark, "错题本") to Color(0xFFF08C2E),
        Triple("native/study-limits", Icons.Filled.HourglassTop, "学习时长") to Color(0xFF8B5CF6),
        Triple("native/membership", Icons.Filled.WorkspacePremium, "会员中心") to Brand.gold,
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(4.dp, RoundedCornerShape(18.dp))
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        actions.forEach { (actionWithColor, color) ->
            val (route, icon, label) = actionWithColor
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable { onRoute(route) }
                    .padding(vertical = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .shadow(4.dp, RoundedCornerShape(14.dp))
                        .clip(RoundedCornerShape(14.dp))
                        .background(color),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(icon, null, tint = Color.White, modifier = Modifier.size(22.dp))
                }
                Text(label, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
            }
        }
    }
}

/**
 * Builds a lowercase key from the item's icon and id and returns the first keyword branch that
 * matches, so the order of the branches matters. For example, with no icon and id "dark_mode" the
 * key is " dark_mode", which gives DarkMode. Id "push_notif" matches "notif" before "push", which
 * gives the notification icon. Id "privacy_policy" hits the policy branch before the privacy
 * branch.
 */
private fun styleFor(item: SettingsItem): Pair<ImageVector, Color> {
    val key = "${item.icon.orEmpty()} ${item.id}".lowercase()
    return when {
        listOf("member", "vip", "crown").any { it in key } -> Icons.Filled.WorkspacePremium to Brand.gold
        "order" in key -> Icons.Filled.ShoppingBag to Color(0xFFF08C2E)
        listOf("inbox", "notif").any { it in key } -> Icons.Filled.NotificationsActive to Brand.teal
        "wrong" in key -> Icons.Filled.Bookmark to Color(0xFFF08C2E)
        "children" in key -> Icons.Filled.ChildCare to Color(0xFFE5508A)
        "privacy_policy" in key || "policy" in key -> Icons.Filled.PanTool to Color(0xFF5B5BD6)
        listOf("privacy", "memor", "lock").any { it in key } -> Icons.Filled.Shield to Color(0xFF5B5BD6)
        listOf("dark", "theme").any { it in key } -> Icons.Filled.DarkMode to Brand.navy
        listOf("checkin", "remind", "push").any { it in key } -> Icons.Filled.Verified to Color(0xFF2FA866)
        listOf("limit", "usage", "time", "youth").any { it in key } -> Icons.Filled.HourglassTop to Color(0xFF8B5CF6)
        listOf("birth", "calendar").any { it in key } -> Icons.Filled.CalendarMonth to Color(0xFFE04F4F)
        listOf("profile", "account", "person").any { it in key } -> Icons.Filled.Person to Color(0xFF3B82F6)
        listOf("terms", "agree", "legal").any { it in key } -> Icons.Filled.Description to Color(0xFF7A8794)
        listOf("version", "about").any { it in key } -> Icons.Filled.Info to Brand.teal
        listOf("help", "feedback").any { it in key } -> Icons.Filled.HelpOutline to Color(0xFF14A3C7)
        else -> Icons.Filled.Apps to Brand.teal
    }
}

/**
 * A rounded coloured tile with a white glyph, both taken from styleFor.
 */
@Composable
private fun RowIcon(item: SettingsItem) {
    val (vector, color) = styleFor(item)
    Box(
        modifier = Modifier
            .size(34.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(color),
        contentAlignment = Alignment.Center,
    ) {
        Icon(vector, null, tint = Color.White, modifier = Modifier.size(19.dp))
    }
}

/**
 * The row is clickable only when onClick is non-null. Toggle and info rows pass null, so for them
 * only the Switch reacts. The title column takes the remaining width, which keeps the trailing
 * element at the end.
 */
@Composable
private fun SettingsRowLine(item: SettingsItem, onClick: (() -> Unit)?, trailing: @Composable () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .let { if (onClick != null) it.clickable { onClick() } else it }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        RowIcon(item)
        Column(modifier = Modifier.weight(1f)) {
            Text(item.title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
            item.subtitle?.let {
                Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        trailing()
    }
}

/**
 * Chooses the row layout from item.type. The toggle state comes from the caller through checked,
 * and changes go back through onToggle. Any other type draws nothing.
 */
@Composable
internal fun SettingsRow(
    item: SettingsItem,
    checked: Boolean,
    onToggle: (Boolean) -> Unit,
    onNavigate: (String) -> Unit,
    onLink: (String) -> Unit,
    onAction: (String) -> Unit,
    appVersion: String,
) {
    when (item.type) {
        "action" -> {
            // An action row is a centred text button. A tap passes item.action to onAction, and
            // does nothing when action is null. The "destructive" style draws the text in red
            // instead of teal.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { item.action?.let(onAction) }
                    .padding(vertical = 15.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    item.title,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    color = if (item.style == "destructive") Color(0xFFD14343) else Brand.teal,
                )
            }
        }
        "toggle" -> SettingsRowLine(item, null) {
            Switch(
                checked = checked,
                onCheckedChange = onToggle,
                colors = SwitchDefaults.colors(checkedTrackColor = Brand.teal),
            )
        }
        "info" -> SettingsRowLine(item, null) {
            // The Elvis operator binds inside the else branch only. With valueFrom "app_version"
            // the app version is shown even if value is set. Otherwise value is shown, or "—" when
            // it is null.
            val value = if (item.valueFrom == "app_version") appVersion else item.value ?: "—"
            Text(value, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        "link" -> SettingsRowLine(item, { item.url?.let(onLink) }) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        "navigation" -> SettingsRowLine(item, { item.route?.let(onNavigate) }) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        else -> Unit // 未知类型不渲染
    }
}
