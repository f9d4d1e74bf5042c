/*
 * Serializable request body for a topic path: chapter_id and kp_codes are required, goal_type
 * defaults to "topic" and options to CreatePathOptions().
 */
package com.elvevia.app.learning

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateTopicPathRequest(
    @SerialName("goal_type") val goalType: String = "topic",
    @SerialName("chapter_id") val chapterId: String,
    @SerialName("kp_codes") val kpCodes: List<String>,
    val options: CreatePathOptions = CreatePathOptions(),
)
