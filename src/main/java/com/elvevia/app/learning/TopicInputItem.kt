package com.elvevia.app.learning

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.elvevia.app.session.AppSession
import kotlinx.coroutines.CoroutineScope

/**
 * Row for the topic input card. Each handler is cached in its own remember, so it is rebuilt
 * only when its own captured keys change.
 */
internal class TopicInputItem(
    private val token: String,
    private val scope: CoroutineScope,
    private val api: LearningApi,
    private val session: AppSession,
    private val topicText: MutableState<String>,
    private val topicResult: MutableState<TopicResolution?>,
    private val topicBusy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val path: MutableState<LearningPathView?>,
    private val choosing: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val text = topicText.value
        // Input is capped at 100 characters; a 120-character paste keeps the first 100. Any
        // edit clears the previous parse result.
        val onTextChange = remember { { v: String -> topicText.value = v.take(100); topicResult.value = null } }
        val busy = topicBusy.value
        // Handlers are recreated when token, scope, api or session change
        // Session is not a key here because previewTopic does not take it. The MutableState
        // holders are not keys either, and their values are read when the handler runs.
        val onParse = remember(token, scope, api) {
            { previewTopic(token, scope, topicText, topicBusy, api, topicResult, message) }
        }
        val result = topicResult.value
        // confirmTopic also receives session, so session is a key here as well.
        // The chosen candidate is passed in on each call and is not captured.
        val onConfirm = remember(token, scope, api, session) {
            { c: TopicCandidate -> confirmTopic(token, scope, topicBusy, api, session, path, choosing, topicResult, topicText, message, c) }
        }
        TopicInputCard(
            text         = text,
            onTextChange = onTextChange,
            busy         = busy,
            onParse      = onParse,
            result       = result,
            onConfirm    = onConfirm,
        )
    }
}
