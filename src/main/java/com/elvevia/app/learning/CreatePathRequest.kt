/*
 * Serializable path-creation request that needs only chapterId; the goal type defaults to
 * "chapter" and options default to prefetch 1.
 */
package com.elvevia.app.learning

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreatePathRequest(
    @SerialName("goal_type") val goalType: String = "chapter",
    @SerialName("chapter_id") val chapterId: String,
    val options: CreatePathOptions = CreatePathOptions(),
)
