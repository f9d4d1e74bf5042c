package com.elvevia.app.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 登录请求 */
@Serializable
data class LoginRequest(
    val phone: String,
    val code: String,
    @SerialName("device_id") val deviceId: String? = null,
)
