package com.elvevia.app.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields left at their defaults are omitted from JSON unless the encoder enables encodeDefaults.
 */
@Serializable
data class SendCodeRequest(
    val phone: String,
    val scene: String = "login",
    @SerialName("captcha_token") val captchaToken: String = "ok",
)
