package com.elvevia.app.inbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 未读摘要卡片 */
internal class HomeInboxSummaryItem(
    private val unread: Int,
    private val messages: MutableState<List<InboxMessage>>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The total is the full message count, regardless of read state or selected category.
        SummaryCard(unread, messages.value.size)
    }
}
