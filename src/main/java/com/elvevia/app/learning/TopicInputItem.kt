package com.elvevia.app.learning

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.elvevia.app.session.AppSession
import kotlinx.coroutines.CoroutineScope

/**
 * Row for the topic input card. Each handler is cached in its own replace group, so it is rebuilt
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
    private val message: MutableState<String>,
    private val path: MutableState<LearningPathView?>,
    private val choosing: MutableState<Boolean>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(692407, changed, -1, "com.elvevia.app.learning.LearningScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (LearningScreen.kt:253)")
        }
        val text = topicText.value
        composer.startReplaceGroup(-1396391039)
        var textChange = composer.rememberedValue()
        if (textChange === Composer.Empty) {
            // Input is capped at 100 characters; a 120-character paste keeps the first 100. Any
            // edit clears the previous parse result.
            textChange = { v: String -> topicText.value = v.take(100); topicResult.value = null }
            composer.updateRememberedValue(textChange)
        }
        val onTextChange = textChange as (String) -> Unit
        composer.endReplaceGroup()
        val busy = topicBusy.value
        // Handlers are recreated when token, scope, api or session change
        composer.startReplaceGroup(-1396386749)
        // Session is not a key here because previewTopic does not take it. The MutableState
        // holders are not keys either, and their values are read when the handler runs.
        val parseChanged = composer.changed(token) or composer.changedInstance(scope) or composer.changedInstance(api)
        var parse = composer.rememberedValue()
        if (parseChanged || parse === Composer.Empty) {
            parse = { previewTopic(token, scope, topicText, topicBusy, api, topicResult, message) }
            composer.updateRememberedValue(parse)
        }
        val onParse = parse as () -> Unit
        composer.endReplaceGroup()
        val result = topicResult.value
        composer.startReplaceGroup(-1396383227)
        // confirmTopic also receives session, so session is a key here as well.
        val confirmChanged = composer.changed(token) or composer.changedInstance(scope) or composer.changedInstance(api) or
            composer.changedInstance(session)
        var confirm = composer.rememberedValue()
        if (confirmChanged || confirm === Composer.Empty) {
            // The chosen candidate is passed in on each call and is not captured.
            confirm = { c: TopicCandidate -> confirmTopic(token, scope, topicBusy, api, session, path, choosing, topicResult, topicText, message, c) }
            composer.updateRememberedValue(confirm)
        }
        val onConfirm = confirm as (TopicCandidate) -> Unit
        composer.endReplaceGroup()
        TopicInputCard(
            text         = text,
            onTextChange = onTextChange,
            busy         = busy,
            onParse      = onParse,
            result       = result,
            onConfirm    = onConfirm,
            composer     = composer,
            changed      = 48,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
