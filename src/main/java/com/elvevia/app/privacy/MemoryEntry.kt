/*
 * Holds one stored memory as decoded from the list response, mapping the JSON field created_at to
 * createdAt.
 */
package com.elvevia.app.privacy

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MemoryEntry(
    val id: String,
    val kind: String,
    val text: String,
    @SerialName("created_at") val createdAt: String,
)
