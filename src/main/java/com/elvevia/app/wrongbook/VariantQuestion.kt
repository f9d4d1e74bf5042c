package com.elvevia.app.wrongbook

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 一道变式题。 */
@Serializable
data class VariantQuestion(
    @SerialName("question_id") val questionId: Long,
    val qtype: String? = null,
    val stem: QuestionSnapshot.Stem? = null,
    val options: List<QuestionSnapshot.Option>? = null,
)
