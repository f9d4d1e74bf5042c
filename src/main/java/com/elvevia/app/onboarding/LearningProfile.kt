/*
 * Holds an onboarding learner profile as a serializable record whose fields may each be left
 * unset.
 */
package com.elvevia.app.onboarding

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing keys; dailyMinutes maps to the
 * daily_minutes key.
 */
@Serializable
data class LearningProfile(
    val role: String? = null,
    val nickname: String? = null,
    val stage: String? = null,
    val grade: Int? = null,
    val province: String? = null,
    val city: String? = null,
    val edition: String? = null,
    val school: String? = null,
    @SerialName("daily_minutes") val dailyMinutes: Int? = null,
    val filled: Boolean = false,
)
