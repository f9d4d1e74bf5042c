/*
 * Serializable pair of a type string and a URI string, both required when decoding because neither
 * has a default.
 */
package com.elvevia.app.learning

import kotlinx.serialization.Serializable

@Serializable
data class LearningAssetView(
    val type: String,
    val uri: String,
)
