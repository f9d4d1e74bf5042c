/*
 * Marks one path item complete on the IO dispatcher, then reports the outcome through the shared
 * message state.
 */
package com.elvevia.app.learning

import androidx.compose.runtime.MutableState
import com.elvevia.app.session.Analytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CompleteItemAction(
    private val api: LearningApi,
    private val pathId: Long,
    private val itemId: Long,
    private val token: String,
    private val onCompleted: () -> Unit,
    private val message: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Any exception from the call lands in onFailure, where its message, possibly null,
        // replaces the shown text.
        runCatching { withContext(Dispatchers.IO) { api.completeItem(pathId, itemId, token) } }
            .onSuccess {
                message.value = "已完成本课，下一课已解锁"
                Analytics.track("lesson_complete", mapOf("path_id" to pathId.toString(), "item_id" to itemId.toString()))
                // onCompleted runs last, after the message and the analytics event are set.
                onCompleted()
            }
            .onFailure { message.value = it.message }
    }
}
