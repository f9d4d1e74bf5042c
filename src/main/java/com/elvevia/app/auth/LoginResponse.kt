package com.elvevia.app.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 登录 / 刷新的回包；expires_in 为秒。 */
@Serializable
data class LoginResponse(
    @SerialName("access_token") val accessToken: String,
    @SerialName("user_id") val userId: Long,
    val status: String,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("expires_in") val expiresIn: Long? = null,
)
