/*
 * Hosts the app's single activity and chooses which screen tree to show from the session. When
 * signed out it shows the guest home or the login screen. While the status is "PendingProfile" it
 * shows the birth-info form, and otherwise it shows MainGate. MainGate fetches the onboarding
 * overview off the main thread, then the learning profile, and shows the onboarding flow or the
 * profile prompt before the tabs. The tabs sit inside YouthModeShell, which polls a YouthModeGuard
 * snapshot and covers the content while that snapshot reports blocked. MainTabs switches between a
 * bottom bar and a side rail by width class, and both share one body.
 */
package com.elvevia.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.QuestionAnswer
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.elvevia.app.auth.GuestHomeScreen
import com.elvevia.app.auth.LoginScreen
import com.elvevia.app.auth.ProfileBirthScreen
import com.elvevia.app.onboarding.LearningProfileScreen
import com.elvevia.app.onboarding.OnboardingScreen
import com.elvevia.app.robot.RobotStore
import com.elvevia.app.session.Analytics
import com.elvevia.app.session.AppSession
import com.elvevia.app.session.Http
import com.elvevia.app.session.YouthModeGuard
import com.elvevia.app.ui.CenteredContent
import com.elvevia.app.ui.LegalViewerHost
import com.elvevia.app.ui.LocalWidthClass
import com.elvevia.app.ui.ProvideWidthClass
import com.elvevia.app.ui.WidthClass
import com.elvevia.app.ui.theme.ElveviaTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The session is built once per activity creation. It is given to Http and Analytics
        // before the first track call and before any screen composes.
        val session = AppSession(this)
        Http.bind(session)
        Analytics.bind(session)
        Analytics.track("app_open", mapOf("source" to "launch"))
        RobotStore.init(this)
        setContent {
            // 启动时按需刷新登录态
            LaunchedEffect(Unit) { session.refreshIfNeeded() }
            ElveviaTheme(darkTheme = session.darkMode) {
                ProvideWidthClass {
                    // Branch order matters. A signed-out session never reaches the status check,
                    // and only a signed-in session whose status is not "PendingProfile" gets to
                    // MainGate.
                    if (!session.isLoggedIn) {
                        // 未登录：默认显示游客主页，可切换到登录页，返回后回到游客主页
                        val showLogin = rememberSaveable { mutableStateOf(false) }
                        if (showLogin.value) LoginScreen(session, onBack = { showLogin.value = false })
                        else GuestHomeScreen(onLogin = { showLogin.value = true }, baseUrl = session.baseUrl)
                    } else if (session.status == "PendingProfile") {
                        ProfileBirthScreen(session)   // 资料待完善时先填写出生信息
                    } else {
                        MainGate(session)
                    }
                    // 全局唯一的法务正文查看器
                    LegalViewerHost()
                }
            }
        }
    }
}

/**
 * 登录后的门禁：未完成新手引导时先进引导页，之后按需弹一次学习画像引导，最后才进主导航。
 */
@Composable
internal fun MainGate(session: AppSession) {
    // step stays null until the overview fetch succeeds. A null step means no onboarding screen,
    // so the tabs show while the fetch is in flight or after it fails.
    var step by remember { mutableStateOf<String?>(null) }
    var askProfile by remember { mutableStateOf(false) }
    val token = session.accessToken
    // The effect is keyed on the token and onboardingDone, so a new login reruns the check. Once
    // onboarding is marked done, the effect returns at once.
    LaunchedEffect(token, session.onboardingDone) {
        if (token == null || session.onboardingDone) return@LaunchedEffect
        // runCatching drops any failure and leaves step null. On success, a finished overview
        // marks the session; otherwise the server's next step becomes the step, or "goal" when the
        // server sends none.
        runCatching { withContext(Dispatchers.IO) { fetchOverview(token) } }.onSuccess { ov ->
            if (ov.finished) session.markOnboardingDone() else step = ov.nextStep ?: "goal"
        }
    }
    // 新手引导完成后再查学习画像：未填过 → 弹一次学习画像引导；已填则直接进主导航。
    LaunchedEffect(token, session.onboardingDone, session.profileAsked) {
        // This can only get past the guard after onboardingDone turns true, so the two fetches run
        // in sequence, never together. profileAsked makes the prompt a one-time event.
        if (token == null || !session.onboardingDone || session.profileAsked) return@LaunchedEffect
        runCatching { withContext(Dispatchers.IO) { fetchLearningProfile(token) } }.onSuccess { p ->
            if (p.filled) session.markProfileAsked() else askProfile = true
        }
    }
    val s = step
    // The onboardingDone check hides the flow as soon as the session is marked, even before step
    // is cleared. The token check lets the token be passed on as non-null.
    if (!session.onboardingDone && s != null && token != null) {
        OnboardingScreen(
            token, s,
            onFinish = { session.markOnboardingDone(); step = null },
            session.profileAsked,
            onSkip = { session.markProfileAsked() },
        )
    } else if (askProfile && !session.profileAsked && token != null) {
        // The callback both marks the session and clears askProfile, and either one alone already
        // makes the next composition fall through to the tabs.
        LearningProfileScreen(token, { session.markProfileAsked(); askProfile = false })
    } else {
        YouthModeShell(session) { MainTabs(session) }
    }
}

/** 未成年人模式的可见执行：每 5 秒刷新一次状态，时长用完/禁用时段时遮蔽内容。 */
@Composable
private fun YouthModeShell(session: AppSession, content: @Composable () -> Unit) {
    val scope = rememberCoroutineScope()
    // remember keeps one guard per shell across recompositions, so start and stop always act on
    // the same instance.
    val guard = remember { YouthModeGuard(session) }
    var snap by remember { mutableStateOf<YouthModeGuard.Snapshot?>(null) }
    // The effect is keyed on the access token. A token change disposes it, which calls stop, and
    // then start runs again with the same scope.
    DisposableEffect(session.accessToken) {
        guard.start(scope)
        onDispose { guard.stop() }
    }
    // This polls the guard instead of observing it. The first read is immediate, so the overlay
    // can appear up to 5 s after the guard blocks. The loop is cancelled when the shell leaves
    // composition.
    LaunchedEffect(Unit) {
        while (true) {
            snap = guard.snapshot
            delay(5_000)
        }
    }
    Box {
        content()
        snap?.let { s ->
            if (s.blocked) {
                // Drawn after content in the Box, so it sits on top. matchParentSize gives it the
                // content's size; its pointerInput makes it the hit target, so taps stop here.
                Column(
                    Modifier
                        .matchParentSize()
                        .pointerInput(Unit) {}
                        .surfaceBackground()
                        .padding(32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("该休息了", style = MaterialTheme.typography.headlineSmall)
                    Text(
                        s.message ?: "今天的学习时长已用完，或当前处于禁用时段。",
                        modifier = Modifier.padding(top = 12.dp),
                    )
                    Text(
                        "今日已用 ${s.usedMinutes}/${s.dailyMinutes} 分钟",
                        modifier = Modifier.padding(top = 8.dp),
                    )
                    Text(
                        "学习时长可在「我的 › 设置 › 学习时长」里查看和调整。",
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }
        }
    }
}

// 在当前修饰符后叠加主题 surface 色背景。
@Composable
private fun Modifier.surfaceBackground(): Modifier =
    this.then(Modifier.background(MaterialTheme.colorScheme.surface))

/**
 * Shows one of five tabs. The third Triple value is the tab key, not the list position: tapping
 * the fourth item, 发现, sets tab to 2 and shows ContentTab.
 */
@Composable
private fun MainTabs(session: AppSession) {
    var tab by rememberSaveable { mutableIntStateOf(1) } // 默认落在「学习」
    val items = listOf(
        Triple("首页", Icons.Default.Home, 0),
        Triple("学习", Icons.Default.MenuBook, 1),
        Triple("问答", Icons.Default.QuestionAnswer, 4),
        Triple("发现", Icons.Default.Star, 2),
        Triple("我的", Icons.Default.Person, 3),
    )
    // Any width class other than Compact gets the rail layout.
    val wide = LocalWidthClass.current != WidthClass.Compact
    // One body serves both layouts, and each caller passes a modifier carrying its own insets.
    val body: @Composable (Modifier) -> Unit = { mod ->
        CenteredContent(840.dp, mod) {
            // Key 3 falls to the else branch, so MineTab also catches any key not listed here.
            when (tab) {
                0 -> HomeTab(session)
                1 -> LearnTab(session)
                2 -> ContentTab(session)
                4 -> AiTab(session)
                else -> MineTab(session)
            }
        }
    }
    if (wide) {
        // 平板/横屏：左侧导航轨道，内容区自然展开更大。
        // 轨道避让状态栏；内容区同时避让状态栏与底部导航条。
        Row(Modifier.fillMaxSize()) {
            NavigationRail(Modifier.fillMaxHeight().statusBarsPadding()) {
                Spacer(Modifier.height(12.dp))
                items.forEach { (label, icon, index) ->
                    NavigationRailItem(selected = tab == index, onClick = { tab = index }, icon = { Icon(icon, null) }, label = { Text(label) })
                }
            }
            // weight(1f) gives the body all the width left over after the rail.
            body(Modifier.weight(1f).fillMaxHeight().statusBarsPadding().navigationBarsPadding())
        }
    } else {
        Scaffold(bottomBar = {
            NavigationBar {
                items.forEach { (label, icon, index) ->
                    NavigationBarItem(selected = tab == index, onClick = { tab = index }, icon = { Icon(icon, null) }, label = { Text(label) })
                }
            }
        }) { padding -> body(Modifier.padding(padding)) }
    }
}
