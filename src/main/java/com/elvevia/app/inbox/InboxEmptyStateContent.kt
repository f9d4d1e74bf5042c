/*
 * Draws the inbox placeholder for an empty list: an icon, a title that depends on the selected
 * category, a fixed hint line and a reload button. The class keeps the session, coroutine scope,
 * api and four shared states. Its invoke runs inside a lazy list item and reads the category state
 * to build the title. When the button is tapped, it passes the loading, messages and error states
 * to homeInboxScreenReload.
 */
package com.elvevia.app.inbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elvevia.app.session.AppSession
import com.elvevia.app.ui.theme.Brand

import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState fields are the caller's own state objects, so a change made through any of them
 * is seen by every other reader of the same object.
 */
internal class InboxEmptyStateContent(
    private val session: AppSession,
    private val scope: CoroutineScope,
    private val api: InboxApi,
    private val category: MutableState<InboxCategory>,
    private val loading: MutableState<Boolean>,
    private val messages: MutableState<List<InboxMessage>>,
    private val error: MutableState<String?>
) {
            @Composable
            operator fun invoke(itemScope: LazyItemScope) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(top = 48.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // A null contentDescription makes accessibility services skip this decorative
                    // icon; the brand teal is drawn at 60% opacity.
                    Icon(
                        imageVector = Icons.Filled.Inbox,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        tint = Brand.teal.copy(alpha = 0.6f),
                    )
                    // Only the All category gets the generic title; any other category inserts its
                    // label into the text. Because category.value is read here, switching category
                    // recomposes the title.
                    val title = if (category.value ==
                            InboxCategory.All
                    ) {
                        "暂无通知"
                    } else {
                        "暂无「${category.value.label}」类通知"
                    }
                    Text(text = title, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text(
                        text = "课程就绪、复习提醒、活动公告都会出现在这里。",
                        color = Brand.textSecondary,
                        fontSize = 13.sp,
                    )
                    // The click lambda is remembered with session, scope and api as keys, so the
                    // same instance is reused across recompositions until one of those three
                    // changes.
                    TextButton(
                        onClick = remember(session, scope, api) {
                            {
                                homeInboxScreenReload(
                                    session = session,
                                    scope = scope,
                                    loadingState = loading,
                                    api = api,
                                    messagesState = messages,
                                    errorState = error,
                                )
                            }
                        },
                    ) { Text("重新加载") }
                }
            }
        }
