/*
 * Calls api.getPath with the current path's id and token; path.value must be non-null here.
 */
package com.elvevia.app.learning

import androidx.compose.runtime.MutableState

private suspend fun loadLearningPath(
    api: LearningApi,
    token: String,
    path: MutableState<LearningPathView?>,
) = api.getPath(path.value!!.pathId, token)
