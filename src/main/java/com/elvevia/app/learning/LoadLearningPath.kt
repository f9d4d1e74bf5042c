package com.elvevia.app.learning

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads the path on the IO dispatcher; on failure the current state is left unchanged.
internal suspend fun loadLearningPath(
    api: LearningApi,
    token: String,
    path: MutableState<LearningPathView?>
) {
    // A null result still counts as success and replaces the shown path with null.
    runCatching { withContext(Dispatchers.IO) { fetchLearningPath(api, token, path) } }
        .onSuccess { path.value = it }
}

private suspend fun fetchLearningPath(
    api: LearningApi,
    token: String,
    path: MutableState<LearningPathView?>
): LearningPathView? {
    // Sends the shown path's id, or null when no path is loaded yet.
    return loadCachedPath(api, path.value?.pathId, token)
}
