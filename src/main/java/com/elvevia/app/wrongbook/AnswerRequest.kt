/*
 * Serializable payload holding a question ID, an answer and its source string.
 */
package com.elvevia.app.wrongbook

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoding writes questionId under the key "question_id"; the other fields keep their names.
 */
@Serializable
data class AnswerRequest(
    @SerialName("question_id") val questionId: Long,
    val answer: String,
    val source: String
)
