/*
 * Defines the login body and a helper that logs in with the session's device id.
 */
package com.elvevia.app.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import com.elvevia.app.session.AppSession

/** 登录请求 */
@Serializable
data class LoginRequest(
    val phone: String,
    val code: String,
    @SerialName("device_id") val deviceId: String? = null,
)

internal fun loginRequest(
    api: AuthApi,
    session: AppSession,
    phone: String,
    code: String,
): LoginResponse {
    /**
     * Device id comes from the session, not the caller.
     */
    return api.login(phone, code, session.deviceId)
}
