package com.elvevia.app.inbox

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elvevia.app.session.AppSession
import kotlinx.coroutines.CoroutineScope

/** 顶部导航 */
internal class HomeInboxTopBar(
    private val onBack: (() -> Unit)?,
    private val unread: Int,
    private val session: AppSession,
    private val scope: CoroutineScope,
    private val api: InboxApi,
    private val messages: MutableState<List<InboxMessage>>,
) {

    /**
     * TopAppBar is experimental in Material3, so it needs this opt-in.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // Both slot objects are rebuilt from the current constructor values on every
        // recomposition, so the back button and the unread action follow the caller.
        TopAppBar(
            title = { Text("消息中心") },
            navigationIcon = { HomeInboxBackButton(onBack)() },
            actions = { HomeInboxTopBarActions(
                unread = unread,
                session = session,
                scope = scope,
                api = api,
                messages = messages,
            )(this) },
        )
    }
}
