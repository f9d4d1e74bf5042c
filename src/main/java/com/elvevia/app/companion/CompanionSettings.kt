/*
 * Serializable companion settings whose fields all default to null, so decoding tolerates any
 * missing field.
 */
package com.elvevia.app.companion

import kotlinx.serialization.Serializable

@Serializable
data class CompanionSettings(
    val persona: String? = null,
    val name: String? = null,
    val reminder: String? = null,
)
