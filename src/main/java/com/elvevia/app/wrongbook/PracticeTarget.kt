package com.elvevia.app.wrongbook

/**
 * What the practice screen needs to show and submit one question.
 */
data class PracticeTarget(
    val questionId: Long,
    val stemText: String,
    val options: List<QuestionSnapshot.Option>,
    val source: String,
)
