/*
 * Serializable match outcome: a required flag, plus an optional matched_by string and
 * VariantQuestion.
 */
package com.elvevia.app.home

import com.elvevia.app.wrongbook.VariantQuestion
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When the JSON omits matchedBy and question, they decode as null.
 */
@Serializable
data class StemMatchResult(
    val matched: Boolean,
    @SerialName("matched_by") val matchedBy: String? = null,
    val question: VariantQuestion? = null,
)
