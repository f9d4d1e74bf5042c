package com.elvevia.app.learning

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads the path on the IO dispatcher; on failure the current state is left unchanged.
internal suspend fun loadLearningPath(
    api: LearningApi,
    token: String,
    path: MutableState<LearningPathView?>,
    cached: Long?,
) {
    // A null result still counts as success and replaces the shown path with null.
    runCatching { withContext(Dispatchers.IO) { fetchLearningPath(api, token, cached) } }
        .onSuccess { path.value = it }
}

private suspend fun fetchLearningPath(
    api: LearningApi,
    token: String,
    cached: Long?
): LearningPathView? {
    // Sends the saved path's id (session.lastPathId), or null when none was saved.
    return loadCachedPath(api, cached, token)
}
