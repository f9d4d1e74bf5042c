/*
 * Renders the message at a given index as an InboxRow whose click selects that message and marks
 * it read if needed.
 */
package com.elvevia.app.inbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.elvevia.app.session.AppSession

import kotlinx.coroutines.CoroutineScope

class InboxItemContent(
    private val items: List<InboxMessage>,
    private val session: AppSession,
    private val scope: CoroutineScope,
    private val api: InboxApi,
    private val selected: MutableState<InboxMessage?>,
    private val messages: MutableState<List<InboxMessage>>
) {
            @Composable
            operator fun invoke(
                itemScope: LazyItemScope,
                index: Int
            ) {
                // The index must lie within items, or the list lookup throws.
                val msg = items[index]
                // Keyed on the message and its dependencies, so each row keeps one click object
                // across recompositions.
                val onClick = remember(msg, session, scope, api) {
                    InboxMessageClickAction(msg, selected, session, scope, messages, api)
                }
                InboxRow(msg, onClick)
            }
        }
