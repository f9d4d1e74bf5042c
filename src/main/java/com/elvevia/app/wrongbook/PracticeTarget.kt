package com.elvevia.app.wrongbook

/**
 * File-private, so only code in this file can create or read it.
 */
private data class PracticeTarget(
    val questionId: Long,
    val stemText: String,
    val options: List<QuestionSnapshot.Option>,
    val source: String,
)
