package com.elvevia.app.privacy

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized with snake_case JSON keys; sent by [StudyLimitsApi].
 */
@Serializable
internal data class StudyLimitsRequest(
    @SerialName("daily_minutes") val dailyMinutes: Int,
    @SerialName("blocked_periods") val blockedPeriods: List<StudyPeriod>,
)
