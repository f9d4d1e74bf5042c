/*
 * Previews the text and builds a topic path from the first candidate, if there is one.
 */
package com.elvevia.app.companion

import com.elvevia.app.learning.LearningApi
import com.elvevia.app.learning.LearningPathView

internal suspend fun resolveTopicPath(
    learningApi: LearningApi,
    text: String,
    token: String,
): Pair<LearningPathView?, String?> {
    val preview = learningApi.previewTopic(text, token)
    // With no candidate, the path side is null and preview.message is returned instead. Otherwise
    // the message side is null.
    val candidate = preview.candidates.firstOrNull() ?: return null to preview.message
    return learningApi.createTopicPath(candidate, token) to null
}
