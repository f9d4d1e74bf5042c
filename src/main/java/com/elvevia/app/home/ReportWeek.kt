/*
 * Serializable weekly practice totals; SerialName maps the snake_case JSON keys onto the Kotlin
 * properties.
 */
package com.elvevia.app.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only correctRate may be missing from the JSON, in which case it decodes as null.
 */
@Serializable
data class ReportWeek(
    val attempts: Int, val correct: Int,
    @SerialName("correct_rate") val correctRate: Int? = null,
    @SerialName("lessons_completed") val lessonsCompleted: Int,
    @SerialName("active_days") val activeDays: Int,
)
