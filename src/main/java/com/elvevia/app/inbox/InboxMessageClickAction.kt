/*
 * Handles a click on one inbox message. It always sets the selected state to that message. Only
 * when the message is unread does it call homeInboxScreenMarkRead, with a one-element list holding
 * the message id. Clicking a message that is already read just selects it again.
 */
package com.elvevia.app.inbox

import androidx.compose.runtime.MutableState

import com.elvevia.app.session.AppSession

import kotlinx.coroutines.CoroutineScope

internal class InboxMessageClickAction(
    private val msg: InboxMessage,
    private val selected: MutableState<InboxMessage?>,
    private val session: AppSession,
    private val scope: CoroutineScope,
    private val messages: MutableState<List<InboxMessage>>,
    private val api: InboxApi
) : Function0<Unit> {
            override fun invoke() {
                selected.value = msg
                if (!msg.read) {
                    homeInboxScreenMarkRead(
                        session = session,
                        scope = scope,
                        messagesState = messages,
                        api = api,
                        ids = listOf(msg.id),
                    )
                }
            }
        }
