package com.elvevia.app.learning

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 学习路径：目标类型（goal_type）与目标文本（goal），以及带解锁状态的路径项列表。
 */
@Serializable
data class LearningPathView(
    @SerialName("path_id") val pathId: Long,
    @SerialName("goal_type") val goalType: String,
    val goal: String,
    val status: String,
    @SerialName("unlocked_order") val unlockedOrder: Int,
    val prefetch: Int,
    val items: List<LearningItemView>,
)
