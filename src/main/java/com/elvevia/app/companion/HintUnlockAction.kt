/*
 * Builds a click handler that records a hint_unlock analytics event with next as its level, then
 * hands label, next and q to send along with the chat list, prompts, scope, job, input, API,
 * session, scene, subject, speech and notice state. Tracking runs before send is called.
 */
package com.elvevia.app.companion

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.elvevia.app.session.Analytics
import com.elvevia.app.session.AppSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal fun HintUnlockAction(
    next: Int,
    label: String,
    q: String,
    items: SnapshotStateList<ChatItem>,
    quickPrompts: List<String>,
    scope: CoroutineScope,
    job: MutableState<Job?>,
    input: MutableState<String>,
    api: CompanionApi,
    session: AppSession,
    sceneId: String,
    subject: String,
    speech: SpeechPlayer,
    languageNotice: MutableState<String?>,
): () -> Unit = {
    Analytics.track("hint_unlock", mapOf("level" to next.toString()))
    send(items, quickPrompts, scope, job, input, api, session, sceneId, subject, speech, languageNotice, label, next, q)
}
