/*
 * Serializable list of variant questions; a missing items field decodes to an empty list.
 */
package com.elvevia.app.learning

import com.elvevia.app.wrongbook.VariantQuestion
import kotlinx.serialization.Serializable

@Serializable
data class PracticeQuestionList(
    val items: List<VariantQuestion> = emptyList(),
)
