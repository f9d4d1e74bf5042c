/*
 * Builds a chapter path by passing the chapter and token straight to createChapterPath.
 */
package com.elvevia.app.companion

import com.elvevia.app.learning.LearningApi
import com.elvevia.app.learning.LearningPathView

internal suspend fun loadChapterPath(learningApi: LearningApi, chapter: String, token: String): LearningPathView =
    learningApi.createChapterPath(chapter, token)
