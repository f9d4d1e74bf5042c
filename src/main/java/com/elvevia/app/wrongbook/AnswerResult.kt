/*
 * Holds a kotlinx.serialization grading result with snake_case JSON keys mapped to properties; the
 * nested answer, solution and wrong item default to null when absent.
 */
package com.elvevia.app.wrongbook

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 提交答案后的判题结果。
 */
@Serializable
data class AnswerResult(
    @SerialName("question_id") val questionId: Long,
    val correct: Boolean,
    @SerialName("correct_answer") val correctAnswer: CorrectAnswer? = null,
    val solution: Solution? = null,
    @SerialName("wrong_item") val wrongItem: WrongItem? = null
) {
    /**
     * The answer text is read from a nested "value" key and is null when that key is missing.
     */
    @Serializable
    data class CorrectAnswer(val `value`: String? = null)

    /**
     * Steps stay null, not an empty list, when the key is omitted.
     */
    @Serializable
    data class Solution(val steps: List<String>? = null)
}
