/*
 * Serializable question snapshot; every field defaults to null, so input missing any field still
 * decodes.
 */
package com.elvevia.app.wrongbook

import kotlinx.serialization.Serializable

/**
 * 错题本用的题目快照结构。
 */
@Serializable
data class QuestionSnapshot(
    val stem: Stem? = null,
    val options: List<Option>? = null,
) {
    @Serializable
    data class Stem(val text: String? = null)

    /**
     * An option may carry a label, text, both or neither.
     */
    @Serializable
    data class Option(val label: String? = null, val text: String? = null)
}
