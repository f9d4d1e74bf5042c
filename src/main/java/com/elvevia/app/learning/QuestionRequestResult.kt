/*
 * Serializable result with a request id and state; JSON key request_id maps to requestId, and
 * absent merged or message fields take their defaults.
 */
package com.elvevia.app.learning

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QuestionRequestResult(
    @SerialName("request_id") val requestId: Long,
    val state: String,
    val merged: Boolean = false,
    val message: String = "",
)
