/*
 * Serializable record of optional knowledge, method, misconception and tag fields, each defaulting
 * to null when omitted.
 */
package com.elvevia.app.wrongbook

import kotlinx.serialization.Serializable

@Serializable
data class ErrorLayers(
    val knowledge: String? = null,
    val method: String? = null,
    val misconception: String? = null,
    val tags: List<String>? = null,
)
