package com.elvevia.app.learning

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Full detail for one lesson. `handout` / `exercises` are null when they are absent.
 */
@Serializable
data class LearningItemDetail(
    @SerialName("item_id") val itemId: Long,
    @SerialName("list_order") val listOrder: Int,
    @SerialName("kp_code") val kpCode: String,
    @SerialName("kp_name") val kpName: String,
    val state: String,
    val assets: List<LearningAssetView> = emptyList(),
    val handout: LessonHandout? = null,
    val exercises: LessonExercises? = null,
)
