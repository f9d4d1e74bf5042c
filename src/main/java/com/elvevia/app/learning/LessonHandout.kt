/*
 * Holds a lesson handout as serializable data: an optional title, headed text sections and worked
 * examples, with defaults so absent fields still decode.
 */
package com.elvevia.app.learning

import kotlinx.serialization.Serializable

@Serializable
data class LessonHandout(
    val title: String? = null,
    val sections: List<Section> = emptyList(),
    val examples: List<Example> = emptyList(),
) {
    @Serializable
    data class Section(
        val heading: String? = null,
        val body: String? = null,
    )

    /**
     * Each example pairs a stem with its steps in list order.
     */
    @Serializable
    data class Example(
        val stem: String? = null,
        val steps: List<String> = emptyList(),
    )
}
