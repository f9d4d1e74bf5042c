/*
 * Decodes a send-code reply, mapping snake_case JSON keys onto two Long properties.
 */
package com.elvevia.app.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails if either key is missing.
 */
@Serializable
data class SendCodeResponse(
    @SerialName("expires_in") val expiresIn: Long,
    @SerialName("resend_after") val resendAfter: Long,
)
