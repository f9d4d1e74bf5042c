package com.elvevia.app.inbox

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.elvevia.app.session.AppSession
import com.elvevia.app.ui.theme.Brand
import kotlinx.coroutines.CoroutineScope

/** 全部已读 */
internal class HomeInboxTopBarActions(
    private val unread: Int,
    private val session: AppSession,
    private val scope: CoroutineScope,
    private val api: InboxApi,
    private val messages: MutableState<List<InboxMessage>>,
) {

    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Hidden when unread is zero. The caller supplies unread; it is not recomputed from
        // messages here.
        if (unread > 0) {
            // Ids are collected when the button is clicked, so only messages unread at that moment
            // are marked.
            TextButton(
                onClick = {
                    val ids = messages.value
                        .filter { !it.read }
                        .map { it.id }
                    homeInboxScreenMarkRead(session, scope, messages, api, ids)
                },
            ) { Text("全部已读", color = Brand.accent, fontWeight = FontWeight.Bold) }
        }
    }
}
