/*
 * Packs everything startChapter needs into a no-argument callback, so a click handler can start
 * one chapter without capturing these values in its own lambda.
 */
package com.elvevia.app.learning

import androidx.compose.runtime.MutableState
import com.elvevia.app.session.AppSession
import kotlinx.coroutines.CoroutineScope

internal class ChapterStartAction(
    private val item: ChapterItem,
    private val token: String,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val api: LearningApi,
    private val session: AppSession,
    private val path: MutableState<LearningPathView?>,
    private val choosing: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // Only the item's code is passed on, and its other fields are not used.
        startChapter(token, scope, loading, message, api, session, path, choosing, item.code)
    }
}
