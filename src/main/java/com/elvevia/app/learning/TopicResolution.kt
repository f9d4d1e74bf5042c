/*
 * Serializable status and message, with candidate topics that default to an empty list.
 */
package com.elvevia.app.learning

import kotlinx.serialization.Serializable

@Serializable
data class TopicResolution(
    val status: String,
    val message: String,
    val candidates: List<TopicCandidate> = emptyList(),
)
