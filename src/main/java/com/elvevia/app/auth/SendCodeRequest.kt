/*
 * Asks AuthApi to send a code to a phone number, and defines the serializable request body with
 * default scene and captcha fields.
 */
package com.elvevia.app.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

internal fun sendCodeRequest(
    api: AuthApi,
    phone: String,
): SendCodeResponse {
    return api.sendCode(phone)
}

@Serializable
data class SendCodeRequest(
    val phone: String,
    val scene: String = "login",
    @SerialName("captcha_token") val captchaToken: String = "ok",
)
