package com.elvevia.app

import androidx.compose.runtime.Composable
import com.elvevia.app.session.AppSession
import com.elvevia.app.settings.SettingsScreen

/** 「我的」tab：服务端下发的设置页；深色模式开关交给会话主题，退出登录走会话登出。 */
@Composable
fun MineTab(session: AppSession) {
    SettingsScreen(
        accessToken = session.accessToken,
        onLogout = session::logout,
        onPrefChanged = { key, value -> if (key == "pref.dark_mode") session.updateDarkMode(value) },
        session = session,
    )
}
