/*
 * Holds learning plan progress decoded from serialized data.
 */
package com.elvevia.app.companion

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys take defaults: counts 0, unlockedOrder 1, nullable fields null.
 */
@Serializable
data class LearningPlanSummary(
    @SerialName("path_id") val pathId: Long,
    val goal: String? = null,
    val total: Int = 0,
    val completed: Int = 0,
    @SerialName("unlocked_order") val unlockedOrder: Int = 1,
    val current: PlanCurrent? = null
)
