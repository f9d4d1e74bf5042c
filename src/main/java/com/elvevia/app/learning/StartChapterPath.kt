/*
 * Creates a new learning path for a chapter code through LearningApi.
 */
package com.elvevia.app.learning

internal fun startChapterPath(api: LearningApi, code: String, token: String) = api.createChapterPath(code, token)
