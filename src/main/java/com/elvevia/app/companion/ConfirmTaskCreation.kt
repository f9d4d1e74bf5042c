/*
 * Turns chat text into a question request: it previews the topic, then asks for questions on one
 * code and tracks analytics.
 */
package com.elvevia.app.companion

import com.elvevia.app.learning.LearningApi
import com.elvevia.app.session.Analytics

internal suspend fun confirmTaskCreation(
    learningApi: LearningApi,
    text: String,
    token: String,
    card: CompanionEvent.Confirm,
): String {
    val preview = learningApi.previewTopic(text, token)
    val candidate = preview.candidates.firstOrNull()
    // If there is no candidate, or the first candidate has no codes, the preview message is
    // returned and nothing is requested or tracked.
    val kpCode = candidate?.kpCodes?.firstOrNull() ?: return preview.message
    val gen = learningApi.requestQuestions(kpCode, null, 3, token)
    // This runs only after requestQuestions returns. gen.merged is recorded as "1" or "0".
    Analytics.track("task_create", mapOf("source" to "chat", "skill" to card.skill, "result" to "ok"))
    Analytics.track("gen_request", mapOf("source" to "chat", "kp_code" to kpCode, "merged" to if (gen.merged) "1" else "0"))
    return gen.message
}
