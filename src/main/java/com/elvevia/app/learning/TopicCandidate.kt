/*
 * Describes one chapter as serializable JSON with snake_case keys: its code and name, parallel kp
 * code and name lists, lesson count and estimated minutes.
 */
package com.elvevia.app.learning

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TopicCandidate(
    @SerialName("chapter_code") val chapterCode: String,
    @SerialName("chapter_name") val chapterName: String,
    @SerialName("kp_codes") val kpCodes: List<String>,
    @SerialName("kp_names") val kpNames: List<String>,
    val lessons: Int,
    @SerialName("estimated_minutes") val estimatedMinutes: Int,
)
