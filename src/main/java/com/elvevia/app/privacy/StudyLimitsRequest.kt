package com.elvevia.app.privacy

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized with snake_case JSON keys; being private, only this file can use it.
 */
@Serializable
private data class StudyLimitsRequest(
    @SerialName("daily_minutes") val dailyMinutes: Int,
    @SerialName("blocked_periods") val blockedPeriods: List<StudyPeriod>,
)
