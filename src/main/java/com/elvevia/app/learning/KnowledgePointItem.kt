/*
 * Serializable record pairing a knowledge point's code string with its name string.
 */
package com.elvevia.app.learning

import kotlinx.serialization.Serializable

@Serializable
data class KnowledgePointItem(
    val code: String,
    val name: String,
)
