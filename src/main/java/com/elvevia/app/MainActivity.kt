package com.elvevia.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import com.elvevia.app.auth.GuestHomeScreen
import com.elvevia.app.auth.LoginScreen
import com.elvevia.app.auth.ProfileBirthScreen
import com.elvevia.app.robot.RobotStore
import com.elvevia.app.session.Analytics
import com.elvevia.app.session.AppSession
import com.elvevia.app.session.Http
import com.elvevia.app.ui.LegalViewerHost
import com.elvevia.app.ui.ProvideWidthClass
import com.elvevia.app.ui.theme.ElveviaTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val session = AppSession(this)
        // Http and Analytics get this session before the first track call below.
        Http.bind(session)
        Analytics.bind(session)
        Analytics.track("app_open", mapOf("source" to "launch"))
        // Initialised before setContent, so it is ready before any screen composes.
        RobotStore.init(this)
        setContent {
            // 启动时按需刷新登录态
            LaunchedEffect(Unit) { session.refreshIfNeeded() }
            ElveviaTheme(darkTheme = session.darkMode) {
                ProvideWidthClass {
                    // Checked before status, so a logged-out session never reaches the profile or
                    // main screens, whatever its status is.
                    if (!session.isLoggedIn) {
                        // 未登录：默认显示游客主页，可切换到登录页，返回后回到游客主页
                        val showLogin = rememberSaveable { mutableStateOf(false) }
                        // rememberSaveable keeps the guest/login choice across recreation such as
                        // rotation; onBack returns to the guest home.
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
